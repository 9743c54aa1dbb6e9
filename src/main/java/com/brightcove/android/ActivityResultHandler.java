package com.brightcove.android;

import android.content.Intent;

/**
 * @exclude
 */
public interface ActivityResultHandler {

    /**
     * Interface for handling {@link Activity} results.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data);

}
