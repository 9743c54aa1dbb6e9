/*
 * Builds the two intents that open a url. One targets ModalWebViewActivity and carries the
 * requested orientation as an extra. The other is a generic VIEW intent that the system resolves.
 */
package com.brightcove.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brightcove.android.ModalWebViewActivity;

/**
 * Builds the intents used to open urls.
 */
public class IntentUtil {

    /**
     * Key under which the orientation int travels to the modal web view.
     */
    public static final String EXTRA_REQUEST_ORIENTATION = "request_orientation";

    /**
     * Intent that opens the url in the modal web view with the given orientation.
     */
    public static Intent createIntentForModalWebView(Context context, String url, int requestedOrientation) {
        Intent intent = new Intent(context, ModalWebViewActivity.class);
        // The url travels as the intent's data, so the receiving activity reads it from getData.
        intent.setData(Uri.parse(url));
        intent.putExtra(EXTRA_REQUEST_ORIENTATION, requestedOrientation);
        return intent;
    }

    /**
     * Intent that opens the url in the system browser.
     */
    public static Intent createIntentForNativeWeb(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
