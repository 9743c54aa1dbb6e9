/*
 * Runs the status request off the UI thread. doInBackground builds the URL from AppConfig, then
 * fetches and parses the answer, and stores the raw text in the cache only after it parses. On any
 * failure it falls back to the cached text. onPostExecute then passes the result, or null, to the
 * callback on the UI thread.
 */
package com.brightcove.android;

import android.content.Context;
import android.os.AsyncTask;

import com.brightcove.android.util.HttpUtil;
import com.brightcove.android.util.Logger;

import org.apache.http.Header;

import java.util.ArrayList;

/**
 * Fetches the app status from {serverURL}/apps/{applicationID}/status. The last good answer is
 * kept in the cache and used when the server can't be reached or answers badly.
 */
public class FetchAppStatusAsyncTask extends AsyncTask<Void, Void, FetchAppStatusResponse> {

    private static final Logger sLogger = new Logger(FetchAppStatusAsyncTask.class);

    /**
     * Cache key of the last good status JSON text.
     */
    public static final String CACHE_KEY = "appStatus";

    private final FetchAppStatusCallback mCallback;

    private final AppConfig mAppConfig;

    private final CacheManager mCache;

    public FetchAppStatusAsyncTask(Context context, FetchAppStatusCallback callback, AppConfig appConfig,
            CacheManager cache) {
        mCallback = callback;
        mAppConfig = appConfig;
        mCache = cache;
    }

    /**
     * The status URL, with one trailing "/" of the server URL removed.
     */
    String getStatusUrl() {
        // For a server of "host/" and an id of "abc", the URL is "host/apps/abc/status"; only one
        // trailing slash is removed.
        String server = mAppConfig.getStringProperty(AppConfig.SERVER_HOST_PORT);
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/apps/" + mAppConfig.getStringProperty(AppConfig.APPLICATION_ID) + "/status";
    }

    @Override
    protected FetchAppStatusResponse doInBackground(Void... params) {
        try {
            String url = getStatusUrl();
            sLogger.d("Fetching app status from %s", url);
            String json = HttpUtil.fetchString(url, new ArrayList<Header>());
            // The text is parsed before it is cached, so a malformed answer throws here and never
            // overwrites the last good text.
            FetchAppStatusResponse response = new FetchAppStatusResponse(json);
            mCache.put(CACHE_KEY, json);
            return response;
        } catch (Exception e) {
            sLogger.w("Could not fetch the app status (%s), using the cached one.", e);
        }
        return loadCachedResponse();
    }

    private FetchAppStatusResponse loadCachedResponse() {
        String json = mCache.get(CACHE_KEY);
        if (json == null) {
            sLogger.i("No cached app status.");
            // With nothing cached, the callback gets null, meaning the status is unknown.
            return null;
        }
        try {
            return new FetchAppStatusResponse(json);
        } catch (Exception e) {
            // Cached text that no longer parses is treated as no status; it stays in the cache
            // until a good answer overwrites it.
            sLogger.e(e, "Cached app status is not valid: %s", json);
            return null;
        }
    }

    @Override
    protected void onPostExecute(FetchAppStatusResponse response) {
        mCallback.onAppStatus(response);
    }
}
