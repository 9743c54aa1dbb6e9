/*
 * Builds an AppManifest from a remote URL or from the app's bundled assets. It picks a JSON or DOM
 * parser by whether the source URL ends in json. create sends http-prefixed URLs to the remote
 * path and everything else, null included, to the asset path. The remote path resolves the URL,
 * then fetches candidate manifest URLs over HTTP and parses the body. The asset path tries
 * manifest.json, then manifest.xml. Both paths end in loadManifestFromData, which uses the shared
 * parser fields.
 */
package com.brightcove.android;

import android.content.Context;
import android.content.res.AssetManager;

import com.brightcove.android.util.HttpUtil;
import com.brightcove.android.util.IOUtils;
import com.brightcove.android.util.Logger;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ManifestFactoryImpl implements ManifestFactory {
	
	private static Logger sLogger = new Logger(ManifestFactoryImpl.class);
	
	/**
	 * Injected parsers. Either may be null, in which case getXMLParser or getJSONParser creates a
	 * default on first use and keeps it.
	 */
	private ManifestParser mXMLParser;
	private ManifestParser mJSONParser;
	
	private Context mContext;
	HttpUtil mHttpUtil = new HttpUtil();
	
	@Inject
	public ManifestFactoryImpl(Context context, @Named("JSON") ManifestParser jsonParser, @Named("DOM") ManifestParser XMLParser) {
		mContext = context;
		mJSONParser = jsonParser;
		mXMLParser = XMLParser;
	}

	/* (non-Javadoc)
	 * @see com.brightcove.android.ManifestFactory#create(java.lang.String)
	 */
    @Override
	public AppManifest create(String url) throws ManifestParsingException, ClientProtocolException, IOException, KatamaException {
		sLogger.d("create, %s", url);
		AppManifest manifest;
		if (url != null && url.startsWith("http")) {
			manifest = loadManifestFromRemoteUrl(url);
		} else {
			manifest = loadDefaultManifestFromLocalDisk();
		}
		return manifest;
	}

	/*
	 * Try to read manifest file from a local file, such as /assets/manifest.json, or /assets/manifest.xml
	 */
	AppManifest loadDefaultManifestFromLocalDisk() throws ManifestParsingException, ClientProtocolException, IOException, KatamaException {
		sLogger.i("Loading default manifest");
		// Try to load from a local file
		AppManifest mf = loadDefaultManifestFromLocalFile("manifest.json");
		if (mf == null) {
			mf = loadDefaultManifestFromLocalFile("manifest.xml");
		}
		return mf;	
	}

	AppManifest loadDefaultManifestFromLocalFile(String manifestFile) throws ManifestParsingException, ClientProtocolException,
			IOException, KatamaException {
		sLogger.i("Loading default manifest from:" + manifestFile);
		AppManifest mf = null;
		InputStream is = null;
		
		// Every failure, including a parse error, is logged and swallowed here, so a bad
		// manifest.json still lets manifest.xml be tried.
		try {
			AssetManager am = mContext.getAssets();
			is = am.open(manifestFile.trim());
			// The asset URL passed here decides the parser, so manifest.json is parsed as JSON and
			// manifest.xml by the DOM parser.
			mf = loadManifestFromData(IOUtils.toString(is), "file:///android_asset/" + manifestFile);
			sLogger.i("Successfully loaded default manifest from: file:///android_asset/" + manifestFile );
		} catch (Exception e) {
			// A missing or unreadable asset yields null so the caller can try the next file
			sLogger.w("Can not load the default manifest from %s: %s", manifestFile, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		return mf;
	}

	AppManifest loadManifestFromRemoteUrl(String url) throws ManifestParsingException, ClientProtocolException, IOException, KatamaException {
		sLogger.i("Loading manifest from remote url:" + url);
		if (url == null) {
			throw new KatamaException("Can not find the manifest from empty url");
		}
		AppManifest manifest;
		// The branching below and every fetched URL use the resolved string s, not the input url.
		String s = HttpUtil.findRedirectedUrl(url.trim());
		
		// First check if the url point to the manifest directly
		if (s.endsWith("manifest.json") || s.endsWith("manifest.xml")) {
			manifest = tryToLoadManifest(s);
		} else if (s.endsWith("/")) {
			// Try to load from the inferred URL's.
			try {
				manifest = tryToLoadManifest(s + "manifest.json");
			} catch (Exception e) {
				try {
					manifest = tryToLoadManifest(s + "manifest.xml");
				} catch (Exception e1) {
					throw new KatamaException("Can not find the manifest from url:" + s);
				}
			}
		} else {
			try {
				manifest = tryToLoadManifest(s + "/manifest.json");
			} catch (Exception e) {
				manifest = tryToLoadManifest(s + "/manifest.xml");
			}
		}
		return manifest;
	}

	AppManifest loadManifestFromData(String data, String url) throws ManifestParsingException {
		return getParser(url).parse(data, url);
	}

	AppManifest tryToLoadManifest(String url) throws ManifestParsingException, ClientProtocolException, IOException, KatamaException {
		InputStream is = null;
		try {
			HttpContext ctx = new BasicHttpContext();
			HttpResponse resp = HttpUtil.makeGetRequest(url, ctx, Boolean.FALSE);
			// Any status but 200 counts as not found, which lets the callers above fall through to
			// the XML candidate.
			if (HttpUtil.getHttpStatusCode(resp) != HttpStatus.SC_OK) {
				throw new KatamaException("Can not find the manifest for the given url: " + url);
			}
			
			is = HttpUtil.getEntityContent(resp);
			return loadManifestFromData(IOUtils.toString(is), url);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
	}

	ManifestParser getParser(String url) {
		// Lower-casing makes the test case-insensitive: ".../MANIFEST.JSON" gets the JSON parser,
		// while ".xml" or any other ending gets the DOM parser.
		return url.toLowerCase().endsWith("json") ? getJSONParser() : getXMLParser();
	}

	ManifestParser getXMLParser() {
		if (mXMLParser == null) {
			mXMLParser = new ManifestDOMParser();
		}
		return mXMLParser;
	}

	ManifestParser getJSONParser() {
		if (mJSONParser == null) {
			mJSONParser = new ManifestJSONParser();
		}
		return mJSONParser;
	}

}
