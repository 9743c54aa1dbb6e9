/*
 * Routes link navigation in the modal web view by URI scheme: http and https load in the same
 * view, and anything else becomes an ACTION_VIEW intent for the system.
 */
package com.brightcove.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brightcove.android.util.Logger;

/**
 * Keeps http(s) links inside the modal web view and hands every other scheme (tel:, mailto:,
 * market: ...) to the system.
 */
public class ModalWebClient extends WebViewClient {
    private static final Logger sLogger = new Logger(ModalWebClient.class);

    private final WebView mWebView;

    public ModalWebClient(WebView webView) {
        mWebView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        sLogger.d("shouldOverrideUrlLoading: %s", url);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // The comparison ignores case, so HTTPS links also stay in the view; a URL with no scheme
        // has a null scheme and takes the intent branch.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            mWebView.loadUrl(url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                mWebView.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app for the scheme, the link is dropped after logging.
                sLogger.e(e, "No activity found for %s", url);
            }
        }
        // Returning true in every case tells WebView the load was handled here, which is why http
        // links are loaded explicitly above.
        return true;
    }
}
