package com.brightcove.android;

/**
 * Receives the result of a FetchAppStatusAsyncTask on the UI thread.
 */
public interface FetchAppStatusCallback {

    /**
     * @param response the app status, or null when it is unknown (no answer and nothing cached)
     */
    void onAppStatus(FetchAppStatusResponse response);
}
