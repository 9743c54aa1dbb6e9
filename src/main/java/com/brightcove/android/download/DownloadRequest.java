/*
 * An immutable value: Downloader turns it into a DownloadManager request, and Download writes its
 * fields to JSON and reads them back.
 */
package com.brightcove.android.download;

/**
 * What to download, where to put it and how to show it.
 */
public class DownloadRequest {

    /**
     * The caller-chosen key under which Downloader records the download; a new request with the
     * same id replaces the old one.
     */
    private final String mDownloadID;
    private final String mResource;
    private final String mTitle;
    /**
     * Parsed by Downloader as DownloadManager's destination URI.
     */
    private final String mLocalFileUri;
    private final boolean mShowProgress;
    private final boolean mSwapFileURIForResource;

    public DownloadRequest(String downloadID, String resource, String title, String localFileUri,
            boolean showProgress, boolean swapFileURIForResource) {
        mDownloadID = downloadID;
        mResource = resource;
        mTitle = title;
        mLocalFileUri = localFileUri;
        mShowProgress = showProgress;
        mSwapFileURIForResource = swapFileURIForResource;
    }

    public String getDownloadID() {
        return mDownloadID;
    }

    /** The remote URL to download. */
    public String getResource() {
        return mResource;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The file URI the download is written to. */
    public String getLocalFileUri() {
        return mLocalFileUri;
    }

    /** Whether the system notification shows the progress. */
    public boolean isShowProgress() {
        return mShowProgress;
    }

    /** Whether a completed download reports its local file URI as its resource. */
    public boolean isSwapFileURIForResource() {
        return mSwapFileURIForResource;
    }
}
