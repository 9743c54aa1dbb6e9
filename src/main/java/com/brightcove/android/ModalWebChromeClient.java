/*
 * Forwards the web view's HTML5 video callbacks to an activity that implements
 * HTML5VideoEnabledActivity, which supplies the full-screen view handling, the loading view and
 * the default poster. When the page asks to close its window, the activity is finished if it is
 * really an Activity; otherwise the request is only logged.
 */
package com.brightcove.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brightcove.android.util.Logger;
import com.google.common.eventbus.EventBus;

/**
 * Chrome client of the modal web view: hands HTML5 video views to the activity and finishes it
 * when the page closes its window.
 */
public class ModalWebChromeClient extends WebChromeClient {
    private static final Logger sLogger = new Logger(ModalWebChromeClient.class);

    private final HTML5VideoEnabledActivity mActivity;
    private final EventBus mEventBus;

    public ModalWebChromeClient(HTML5VideoEnabledActivity activity, EventBus eventBus) {
        mActivity = activity;
        mEventBus = eventBus;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The callback goes along with the view, so from here the activity holds both.
        mActivity.onShowVideoView(view, callback);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return mActivity.getVideoLoadingProgressView();
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return mActivity.getDefaultVideoPoster();
    }

    @Override
    public void onCloseWindow(WebView window) {
        sLogger.i("onCloseWindow()");
        // finish() posts the closed event.
        if (mActivity instanceof Activity) {
            ((Activity) mActivity).finish();
        }
    }
}
