/*
 * Enqueues DownloadRequests with the system DownloadManager, tracks each as a Download keyed by
 * its caller id in insertion order, and rewrites the whole list as one JSON array in
 * SharedPreferences after every change. Completions arrive through a receiver registered in the
 * constructor; it sets COMPLETE or ERRORED and then tells the listener. The getters also poll
 * DownloadManager for downloads that have not finished. The public mutators and the receiver lock
 * this instance, and release must get the registering context to stop the broadcasts.
 */
package com.brightcove.android.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.brightcove.android.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs downloads through the system DownloadManager and keeps their records, by download id, in
 * SharedPreferences so they survive a restart.
 */
public class Downloader {

    private static final Logger sLogger = new Logger(Downloader.class);

    static final String PREFS_NAME = "downloads";
    static final String PREFS_KEY = "downloads";

    /** Told when a download has finished, successfully or not. */
    public interface DownloadListener {
        void onDownloadComplete(Download download);
    }

    private final DownloadManager mDownloadManager;
    private final SharedPreferences mPrefs;
    /**
     * Insertion order makes getAllDownloads and the stored array list downloads oldest first;
     * re-requesting an id moves it to the end because the old entry is removed before the put.
     */
    private final Map<String, Download> mDownloads = new LinkedHashMap<String, Download>();
    /**
     * Holds a single listener; setting another replaces it, and it is read without the lock once a
     * download finishes.
     */
    private DownloadListener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 stands in when the extra is missing, and the broadcast is then ignored unless
            // some record carries that id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            onDownloadFinished(id);
        }
    };

    public Downloader(Context context) {
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored records are loaded before registering, so completions of downloads from an
        // earlier run can be matched.
        load();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13, a receiver registered at runtime must state whether it is exported, and
        // the broadcast comes from the system DownloadManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
    }

    public void setListener(DownloadListener listener) {
        mListener = listener;
    }

    /** Starts a download; a download already recorded under the same id is replaced. */
    public synchronized void requestDownload(DownloadRequest request) {
        // Removing first cancels the old system download and makes the new record go to the end of
        // the order.
        Download old = mDownloads.remove(request.getDownloadID());
        if (old != null) {
            mDownloadManager.remove(old.getDownloadManagerId());
        }
        // DownloadManager.Request accepts only http and https URIs and throws for any other.
        DownloadManager.Request dmRequest = new DownloadManager.Request(Uri.parse(request.getResource()));
        dmRequest.setDestinationUri(Uri.parse(request.getLocalFileUri()));
        dmRequest.setTitle(request.getTitle());
        dmRequest.setNotificationVisibility(request.isShowProgress()
                ? DownloadManager.Request.VISIBILITY_VISIBLE
                : DownloadManager.Request.VISIBILITY_HIDDEN);
        long dmId = mDownloadManager.enqueue(dmRequest);
        sLogger.d("Enqueued download %s as %d", request.getDownloadID(), dmId);
        mDownloads.put(request.getDownloadID(), new Download(request, dmId, Download.DownloadState.PENDING));
        save();
    }

    /** Cancels or deletes a download and forgets it. */
    public synchronized void removeDownload(String id) throws ElementNotFoundException {
        Download download = mDownloads.remove(id);
        if (download == null) {
            // An unknown id throws ElementNotFoundException, and nothing is removed or saved.
            throw notFound(id);
        }
        mDownloadManager.remove(download.getDownloadManagerId());
        save();
    }

    public synchronized List<Download> getAllDownloads() {
        // Copies the values, so the returned list is independent of the map; the Download objects
        // themselves are shared.
        List<Download> result = new ArrayList<Download>(mDownloads.values());
        refresh(result);
        return result;
    }

    /** The downloads with these ids, in the order asked. */
    public synchronized List<Download> getDownloads(Collection<String> ids)
            throws ElementNotFoundException {
        // Every id is checked before refreshing; one unknown id throws and nothing is returned,
        // while a repeated id yields the same Download twice.
        List<Download> result = new ArrayList<Download>(ids.size());
        for (String id : ids) {
            Download download = mDownloads.get(id);
            if (download == null) {
                throw notFound(id);
            }
            result.add(download);
        }
        refresh(result);
        return result;
    }

    /** Stops listening for finished downloads. */
    public void release(Context context) {
        try {
            // Unregistering twice throws IllegalArgumentException, which is only logged, so a
            // repeated release does not throw.
            context.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            sLogger.w("Receiver was not registered");
        }
    }

    private void onDownloadFinished(long dmId) {
        Download finished = null;
        // The lookup and the state change happen under the lock; the listener is called after
        // leaving the block, without holding it.
        synchronized (this) {
            for (Download download : mDownloads.values()) {
                if (download.getDownloadManagerId() == dmId) {
                    finished = download;
                    break;
                }
            }
            if (finished == null) {
                sLogger.d("Ignoring unknown download %d", dmId);
                return;
            }
            Integer status = queryStatus(dmId);
            // Any status other than STATUS_SUCCESSFUL, including a missing row, counts as ERRORED,
            // and refresh never changes a finished state afterwards.
            finished.setState(status != null && status == DownloadManager.STATUS_SUCCESSFUL
                    ? Download.DownloadState.COMPLETE
                    : Download.DownloadState.ERRORED);
            save();
        }
        DownloadListener listener = mListener;
        if (listener != null) {
            listener.onDownloadComplete(finished);
        }
    }

    /** Updates the states of unfinished downloads from DownloadManager. */
    private void refresh(List<Download> downloads) {
        boolean changed = false;
        for (Download download : downloads) {
            Download.DownloadState state = download.getState();
            if (state == Download.DownloadState.COMPLETE || state == Download.DownloadState.ERRORED) {
                continue;
            }
            Download.DownloadState newState = toState(queryStatus(download.getDownloadManagerId()));
            // A null mapping, from a missing row or an unknown status, keeps the stored state.
            if (newState != null && newState != state) {
                download.setState(newState);
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    private static Download.DownloadState toState(Integer status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                return Download.DownloadState.COMPLETE;
            case DownloadManager.STATUS_FAILED:
                return Download.DownloadState.ERRORED;
            case DownloadManager.STATUS_RUNNING:
            // Paused downloads report as IN_PROGRESS, so the page sees no separate paused state.
            case DownloadManager.STATUS_PAUSED:
                return Download.DownloadState.IN_PROGRESS;
            case DownloadManager.STATUS_PENDING:
                return Download.DownloadState.PENDING;
            default:
                return null;
        }
    }

    /** The DownloadManager status of a download, or null when it has no such entry. */
    private Integer queryStatus(long dmId) {
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(dmId));
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // getColumnIndexOrThrow throws if the status column is absent, so column -1 is never
            // read.
            return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        } finally {
            cursor.close();
        }
    }

    private static ElementNotFoundException notFound(String id) {
        return new ElementNotFoundException("Download not found: " + id);
    }

    private void load() {
        String stored = mPrefs.getString(PREFS_KEY, null);
        if (stored == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                Download download = Download.fromStorageJSON(array.getJSONObject(i));
                mDownloads.put(download.getDownloadID(), download);
            }
        } catch (JSONException e) {
            // A corrupt entry stops loading at that point; records read before it stay in the map.
            sLogger.e(e, "Could not read stored downloads");
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Download download : mDownloads.values()) {
                array.put(download.toStorageJSON());
            }
        } catch (JSONException e) {
            sLogger.e(e, "Could not store downloads");
            // If any record fails to serialize, nothing is written and the previous stored list
            // stays.
            return;
        }
        mPrefs.edit().putString(PREFS_KEY, array.toString()).apply();
    }
}
