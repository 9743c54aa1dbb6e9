/*
 * Reports the free bytes on the primary external storage volume.
 */
package com.brightcove.android;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space queries on external storage.
 */
public class StatFSHelper {

    public StatFSHelper() {
    }

    /**
     * Returns the available bytes on external storage.
     */
    public long availableSpaceOnExternalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Multiplies the available block count by the block size as longs; for example, 1000
        // blocks of 4096 bytes give 4096000.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
