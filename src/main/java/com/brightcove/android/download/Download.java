package com.brightcove.android.download;

import com.brightcove.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of one requested download.
 */
public class Download {

    private static final Logger sLogger = new Logger(Download.class);

    /** Where a download stands. */
    public enum DownloadState {
        PENDING, IN_PROGRESS, COMPLETE, ERRORED
    }

    static final String KEY_DOWNLOAD_ID = "downloadID";
    static final String KEY_RESOURCE = "resource";
    static final String KEY_TITLE = "downloadTitle";
    static final String KEY_LOCAL_FILE_URI = "localFileURI";
    static final String KEY_STATE = "state";
    static final String KEY_SWAP = "swapFileURIForResource";
    static final String KEY_MANAGER_ID = "downloadManagerID";

    private final String mDownloadID;
    private final String mResource;
    private final String mTitle;
    private final String mLocalFileUri;
    private final boolean mSwapFileURIForResource;
    private final long mDownloadManagerId;
    private DownloadState mState;

    Download(String downloadID, String resource, String title, String localFileUri,
            boolean swapFileURIForResource, long downloadManagerId, DownloadState state) {
        mDownloadID = downloadID;
        mResource = resource;
        mTitle = title;
        mLocalFileUri = localFileUri;
        mSwapFileURIForResource = swapFileURIForResource;
        mDownloadManagerId = downloadManagerId;
        mState = state;
    }

    Download(DownloadRequest request, long downloadManagerId) {
        this(request.getDownloadID(), request.getResource(), request.getTitle(),
                request.getLocalFileUri(), request.isSwapFileURIForResource(), downloadManagerId,
                DownloadState.PENDING);
    }

    public String getDownloadID() {
        return mDownloadID;
    }

    /** The remote URL. */
    public String getResource() {
        return mResource;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLocalFileUri() {
        return mLocalFileUri;
    }

    public boolean isSwapFileURIForResource() {
        return mSwapFileURIForResource;
    }

    /** The id DownloadManager gave this download. */
    public long getDownloadManagerId() {
        return mDownloadManagerId;
    }

    public DownloadState getState() {
        return mState;
    }

    void setState(DownloadState state) {
        mState = state;
    }

    /**
     * The download as shown to the page. A completed download with swapFileURIForResource set
     * reports its local file URI as its resource.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            boolean swap = mSwapFileURIForResource && mState == DownloadState.COMPLETE;
            json.put(KEY_DOWNLOAD_ID, mDownloadID);
            json.put(KEY_RESOURCE, swap ? mLocalFileUri : mResource);
            json.put(KEY_TITLE, mTitle);
            json.put(KEY_LOCAL_FILE_URI, mLocalFileUri);
            json.put(KEY_STATE, mState.name());
        } catch (JSONException e) {
            sLogger.e(e, "Could not serialize download %s", mDownloadID);
        }
        return json;
    }

    /** The full record, for persistence. */
    JSONObject toStorageJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_DOWNLOAD_ID, mDownloadID);
        json.put(KEY_RESOURCE, mResource);
        json.put(KEY_TITLE, mTitle);
        json.put(KEY_LOCAL_FILE_URI, mLocalFileUri);
        json.put(KEY_STATE, mState.name());
        json.put(KEY_SWAP, mSwapFileURIForResource);
        json.put(KEY_MANAGER_ID, mDownloadManagerId);
        return json;
    }

    /** Reads a record written by {@link #toStorageJSON()}. */
    static Download fromStorageJSON(JSONObject json) throws JSONException {
        return new Download(json.getString(KEY_DOWNLOAD_ID),
                json.optString(KEY_RESOURCE, null),
                json.optString(KEY_TITLE, null),
                json.optString(KEY_LOCAL_FILE_URI, null),
                json.optBoolean(KEY_SWAP, false),
                json.getLong(KEY_MANAGER_ID),
                DownloadState.valueOf(json.getString(KEY_STATE)));
    }

    @Override
    public String toString() {
        return "Download[" + mDownloadID + ", " + mResource + ", " + mState + ", dm id "
                + mDownloadManagerId + "]";
    }
}
