package com.brightcove.android;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebChromeClient;

/**
 * An activity that can take over an HTML5 video view handed out by a {@link WebChromeClient} and
 * that listens for the video's completion and errors.
 */
public interface HTML5VideoEnabledActivity extends MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Shows the custom video view; the callback is used to tell the web view when it is hidden.
     */
    void onShowVideoView(View view, WebChromeClient.CustomViewCallback callback);

    /** The view shown while a video is loading. */
    View getVideoLoadingProgressView();

    /** The poster shown for a video before it plays. */
    Bitmap getDefaultVideoPoster();
}
