/*
 * Pairs a fixed DownloadRequest with its DownloadManager id and a changing state, and converts
 * itself to JSON in two ways: a view for the page and a record for storage. toStorageJSON starts
 * from toJSON, puts the remote URL back as the resource and adds the flags and the manager id, so
 * fromStorageJSON can rebuild the same Download.
 */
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

    /**
     * These key names are shared by the page JSON and the stored record, so renaming one stops
     * records already stored from being read.
     */
    static final String KEY_DOWNLOAD_ID = "downloadID";
    static final String KEY_RESOURCE = "resource";
    static final String KEY_TITLE = "downloadTitle";
    static final String KEY_LOCAL_FILE_URI = "localFileURI";
    static final String KEY_STATE = "state";
    static final String KEY_SHOW_PROGRESS = "showProgress";
    static final String KEY_SWAP = "swapFileURIForResource";
    static final String KEY_MANAGER_ID = "downloadManagerID";

    private final DownloadRequest mRequest;
    private final long mDownloadManagerId;
    /**
     * The only field that changes; Downloader moves it from PENDING through IN_PROGRESS to
     * COMPLETE or ERRORED.
     */
    private DownloadState mState;

    Download(DownloadRequest request, long downloadManagerId, DownloadState state) {
        mRequest = request;
        mDownloadManagerId = downloadManagerId;
        mState = state;
    }

    public String getDownloadID() {
        return mRequest.getDownloadID();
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
            boolean swap = mRequest.isSwapFileURIForResource() && mState == DownloadState.COMPLETE;
            json.put(KEY_DOWNLOAD_ID, mRequest.getDownloadID());
            json.put(KEY_RESOURCE, swap ? mRequest.getLocalFileUri() : mRequest.getResource());
            json.put(KEY_TITLE, mRequest.getTitle());
            json.put(KEY_LOCAL_FILE_URI, mRequest.getLocalFileUri());
            json.put(KEY_STATE, mState.name());
        } catch (JSONException e) {
            // On failure, the partly filled object is still returned.
            sLogger.e(e, "Could not serialize download %s", mRequest.getDownloadID());
        }
        return json;
    }

    /** The full record, for persistence. */
    JSONObject toStorageJSON() throws JSONException {
        // Putting KEY_RESOURCE again replaces the swapped value, so storage always keeps the
        // remote URL.
        return toJSON().put(KEY_RESOURCE, mRequest.getResource())
                .put(KEY_SHOW_PROGRESS, mRequest.isShowProgress())
                .put(KEY_SWAP, mRequest.isSwapFileURIForResource())
                .put(KEY_MANAGER_ID, mDownloadManagerId);
    }

    /** Reads a record written by {@link #toStorageJSON()}. */
    static Download fromStorageJSON(JSONObject json) throws JSONException {
        // The id, manager id and state are required, and a missing one throws JSONException;
        // resource, title and local URI default to null and the flags to false. An unknown state
        // name makes valueOf throw IllegalArgumentException.
        return new Download(new DownloadRequest(json.getString(KEY_DOWNLOAD_ID),
                json.optString(KEY_RESOURCE, null),
                json.optString(KEY_TITLE, null),
                json.optString(KEY_LOCAL_FILE_URI, null),
                json.optBoolean(KEY_SHOW_PROGRESS, false),
                json.optBoolean(KEY_SWAP, false)),
                json.getLong(KEY_MANAGER_ID),
                DownloadState.valueOf(json.getString(KEY_STATE)));
    }

    @Override
    public String toString() {
        return "Download[" + mRequest.getDownloadID() + ", " + mRequest.getResource() + ", " + mState + ", dm id "
                + mDownloadManagerId + "]";
    }
}
