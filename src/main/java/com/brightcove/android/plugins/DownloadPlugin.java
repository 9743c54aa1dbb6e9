/*
 * Bridges web commands to the platform download manager. initialize() checks once whether a
 * download manager exists and, only if it does, creates the Downloader, registers this plugin as
 * its listener and picks the external "download" directory. exec() then routes requests to start,
 * remove or list downloads. Finished or failed downloads come back later through
 * onDownloadComplete, which turns them into events on the current view. Every path except
 * isDownloadAvailable depends on mDownloader and mDownloadDir, so they only run when
 * mIsDownloadAvailable is true.
 */
package com.brightcove.android.plugins;

import com.brightcove.android.AppConfig;
import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.download.Download;
import com.brightcove.android.download.DownloadRequest;
import com.brightcove.android.download.Downloader;
import com.brightcove.android.download.ElementNotFoundException;
import com.brightcove.android.util.AndroidUtil;
import com.brightcove.android.util.FileUtils;
import com.brightcove.android.util.JSONUtil;
import com.brightcove.android.util.Logger;
import com.brightcove.android.util.StringUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPlugin extends BaseInternalPlugin implements Downloader.DownloadListener {

	static final String IS_DOWNLOAD_AVAILABLE = "isDownloadAvailable";
	static final String GET_DOWNLOAD_INFO = "getDownloadInfo";
	static final String REQUEST_DOWNLOAD = "requestDownload";
	static final String REMOVE_DOWNLOAD = "removeDownload";
    
    static final String EVENT_DOWNLOAD_COMPLETE = "downloadcomplete";
    static final String EVENT_DOWNLOAD_ERROR = "downloaderror";

    static final String OPTION_DOWNLOAD_ID = "downloadID";
	static final String OPTION_RESOURCE = "resource";
	static final String OPTION_DOWNLOAD_TITLE = "downloadTitle";
	static final String OPTION_SWAP_FILE_URI_FOR_RESOURCE = "swapFileURIForResource";
	static final String OPTION_DOWNLOAD_IDS = "downloadIDs";
	static final String OPTION_DOWNLOAD_DISPLAY = "showAndroidNativeProgress";
	
    static final int DOWNLOAD_ERROR_UNKNOWN = 10000;
    static final int DOWNLOAD_ERROR_RESOURCE_NOT_FOUND = 10002;
    
	/**
	 * Stays null when no download manager is available, which is why onDestroy checks it before
	 * releasing.
	 */
	Downloader mDownloader;
	/**
	 * Set once in initialize() and read by exec() to decide whether any command other than
	 * isDownloadAvailable may run.
	 */
	boolean mIsDownloadAvailable = false;
	/**
	 * Target directory for every local file name built by getLocalFileFullPath().
	 */
	File mDownloadDir;
	
	private static final Logger sLogger = new Logger(DownloadPlugin.class);
	
	@Override
    public void initialize() {
        // Checked before anything else, because the Downloader and the directory are only set up
        // when this is true.
        mIsDownloadAvailable = AndroidUtil.isDownloadManagerAvailable();
        if (mIsDownloadAvailable) {
            mDownloader = new Downloader(getContext());
            // Registering this plugin lets completion and error callbacks reach onDownloadComplete
            // and then the current view.
            mDownloader.setListener(this);
            mDownloadDir = getContext().getExternalFilesDir("download");
        }
	}
	
    @Override
	public CommandResult exec(final Command pCommand) throws Exception {
	    CommandResult commandResult = null;
	    // isDownloadAvailable is answered first, so a page can ask even when nothing else works.
	    if (pCommand.getAction().equalsIgnoreCase(IS_DOWNLOAD_AVAILABLE)) {
	        commandResult = isDownloadAvailable(pCommand);
	    }
		//Without a download manager every other command fails.
	    else if(!mIsDownloadAvailable) {
	        // An unknown action also lands here when no download manager exists, so it gets a
	        // failed result instead of the exception below.
	        commandResult = new CommandResult(false);
	    }
	    else if (pCommand.getAction().equalsIgnoreCase(GET_DOWNLOAD_INFO)) {
	        commandResult = getDownloadInfo(pCommand);
	    }
	    else if (pCommand.getAction().equalsIgnoreCase(REQUEST_DOWNLOAD)) {
	        commandResult = requestDownload(pCommand);
	    }
	    else if (pCommand.getAction().equalsIgnoreCase(REMOVE_DOWNLOAD)) {
	        commandResult = removeDownload(pCommand);
	    } 
	    else {
	    	throw new IllegalArgumentException("Command is not supported: " + pCommand.getAction());
	    }
        return commandResult;
	}
	
    private CommandResult isDownloadAvailable(Command pCommand) {
        return new CommandResult().setResult(mIsDownloadAvailable);
    }
	
	/**
	 * Remove this download, whether in progress or completed.
	 * @return - CommandResult with the downloadID that was deleted or error if download was not found.
	 */
	private CommandResult removeDownload(Command pCommand) {
		// The cast fails with a ClassCastException if the page sends a non-string ID.
		String downloadID = (String) pCommand.getOption(OPTION_DOWNLOAD_ID);
		try {
			mDownloader.removeDownload(downloadID);
		} catch (ElementNotFoundException e) {
			CommandResult result = new CommandResult(false);
			// A missing ID is reported as error 10002, and the ID is echoed back so the caller can
			// tell which removal failed.
			result.putErrorInfoToResult(DOWNLOAD_ERROR_RESOURCE_NOT_FOUND, e.getMessage());
			result.putToResult(OPTION_DOWNLOAD_ID, downloadID);
			return result;
		}
		return new CommandResult().setResult(downloadID);
	}

	private CommandResult requestDownload(Command pCommand) throws MalformedURLException {
		String downloadID = (String) pCommand.getOption(OPTION_DOWNLOAD_ID);
		String resource = (String) pCommand.getOption(OPTION_RESOURCE);
		// The title defaults to the download ID, and the native progress display defaults to on.
		String downloadTitle = pCommand.getOption(OPTION_DOWNLOAD_TITLE, downloadID);
		boolean showProgress = pCommand.getOption(OPTION_DOWNLOAD_DISPLAY, true);
		
		// When the page gives no swap flag, the app's WORKSHOP_MODE setting decides.
		boolean swapFileURIForResource = pCommand.getOption(OPTION_SWAP_FILE_URI_FOR_RESOURCE, getAppConfig().getBooleanProperty(AppConfig.WORKSHOP_MODE));
		
		String localFileUri = getLocalFileFullPath(downloadID, resource);
		mDownloader.requestDownload(new DownloadRequest(downloadID, resource, downloadTitle, localFileUri, showProgress, swapFileURIForResource));
		// Returns an empty success as soon as the request is queued; the result of the download
		// arrives later as a downloadcomplete or downloaderror event.
		return new CommandResult();
	}
	
	/**
	 * Builds a file URI in mDownloadDir from the MD5 of the ID plus the extension of the
	 * resource's URL path. For example, ID "a1" with a resource path that yields ".mp4" becomes
	 * "<md5 of a1>.mp4". If the hash comes back empty, the raw ID is used as the base name
	 * instead. The same ID always maps to the same file.
	 */
	public String getLocalFileFullPath(String downloadID, String resource)
			throws MalformedURLException {
		String hash = StringUtil.md5(downloadID);
		String extension = FileUtils.getExtensionFromPath(FileUtils.getPathFromURL(resource));

		String filename = (StringUtil.isEmptyString(hash) ? downloadID : hash) + extension;
		return new File(mDownloadDir, filename).toURI().toString();
	}
	
	/**
	 * Returns a list of JsonObject, one JSON object for each download.
	 */
	private CommandResult getDownloadInfo(Command pCommand) throws JSONException, ElementNotFoundException {
		// The downloadIDs option is optional; when it is absent, null is passed to the conversion
		// below.
		Object downloadIDs = pCommand.getOption(OPTION_DOWNLOAD_IDS, null);
		CommandResult result;
		
		try {
			Collection<String> ids = JSONUtil.convertToCollection(downloadIDs);
			List<Download> downloads;
			// A missing or empty ID list means every download is reported.
			if (ids == null || ids.size() == 0) {
				downloads = mDownloader.getAllDownloads();
			}
			else {
				downloads = mDownloader.getDownloads(ids);
			}
			
			// Starts with an empty array, so a null list from the Downloader still yields a
			// successful [].
			result = new CommandResult().setResult(new JSONArray());
			if(downloads != null) {
				List<JSONObject> jsonDownloads = new ArrayList<JSONObject>(downloads.size());
				for (Download download: downloads) {
					jsonDownloads.add(download.toJSON());
				}
				result.setResult(new JSONArray(jsonDownloads));
			}
		}
		catch (ElementNotFoundException e){
			// Any unknown ID fails the whole query with error 10002 rather than returning a
			// partial list.
			result = new CommandResult(false);
			result.putErrorInfoToResult(DOWNLOAD_ERROR_RESOURCE_NOT_FOUND, e.getMessage());
		}
		
		return result;
	}

    /**
     * This is called by the Downloader after a file has completed downloading or errored.
     */
    @Override
    public void onDownloadComplete(final Download download) {
        sLogger.d("onDownloadComplete: %s", download);
        
        if (download != null) {
        	
            // The download's JSON is wrapped under "info", so the page receives the same shape for
            // success and failure events.
            CommandResult r = new CommandResult().putToResult("info", download.toJSON());
           	if(Download.DownloadState.COMPLETE.equals(download.getState())) {
           	    getViewStack().dispatchEventToCurrentView(EVENT_DOWNLOAD_COMPLETE, r.serializeToJSONString());
           	}
           	else if(Download.DownloadState.ERRORED.equals(download.getState())) {
           	    getViewStack().dispatchEventToCurrentView(EVENT_DOWNLOAD_ERROR, r.serializeToJSONString());
           	}
           	else {
           	    // Downloads in any other state trigger no event and are only logged.
           	    sLogger.e("Unexpected download data: %s", download.toString());
           	}
        }
    }
    
    @Override
    public void onDestroy() {
        if (mDownloader != null) {
            mDownloader.release(getContext());
        }
    }
    
}
