/*
 * Reports whether the running platform has the DownloadManager by comparing SDK_INT with
 * GINGERBREAD.
 */
package com.brightcove.android.util;

import android.os.Build;

/**
 * Platform capability checks.
 */
public class AndroidUtil {

    /**
     * The DownloadManager exists from Android 2.3 (API 9) on.
     */
    public static boolean isDownloadManagerAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
