/*
 * Wraps one WebView in a vertical LinearLayout so that an AdView can sit above or below it, and
 * turns everything sent to the page into JavaScript strings passed to dispatchJavaScript:
 * callbacks, events, focus changes and the launching notification id. Commands travel the other
 * way through a PluginManagerWrapper bound to this view's index, so each command carries the view
 * that sent it. The view registers with AppConfig in its constructor and unregisters only in
 * destroy, so destroy must be called before the view is dropped. The notification id is pushed
 * after every page load and again whenever that config property changes.
 */
package com.brightcove.android;

import android.annotation.SuppressLint;
import android.graphics.Picture;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brightcove.android.plugins.AdPolicy;
import com.brightcove.android.util.Logger;
import com.google.ads.AdView;

import org.json.JSONObject;

/**
 * One view of the stack: a WebView that loads the view's URI, with an optional ad above or below
 * it. The page sends commands through the plugin manager interface bound to this view's index,
 * and gets callbacks and events as JavaScript.
 */
public class AdEnabledWebView implements AppConfig.AppConfigChangeListener {

    private static final Logger sLogger = new Logger(AdEnabledWebView.class);
    /**
     * Event names sent by onFocusChanged, one for gaining focus and one for losing it.
     */
    static final String VIEW_FOCUS_EVENT = "viewfocus";
    static final String VIEW_BLUR_EVENT = "viewblur";

    private final int mIndex;
    private final KatamaDroid mKatamaDroid;
    private final AppConfig mAppConfig;
    private final LinearLayout mLinearLayout;
    private final WebView mWebView;
    private AdView mAdView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public AdEnabledWebView(String pUri, int pIndex, KatamaDroid pKatamaDroid, AppConfig pAppConfig) {
        mIndex = pIndex;
        mKatamaDroid = pKatamaDroid;
        mAppConfig = pAppConfig;
        mLinearLayout = new LinearLayout(pKatamaDroid);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mWebView = new WebView(pKatamaDroid);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // The wrapper holds pIndex, so every command from this page is tagged with this view's
        // index; it is added before loadUrl so the first page already finds it.
        mWebView.addJavascriptInterface(pKatamaDroid.getPluginManager().new PluginManagerWrapper(pIndex),
                JSBridge.INTERFACE_NAME);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each page load starts with a fresh window object, so the id set for an earlier
                // page is gone and must be sent again.
                dispatchNotificationId();
            }
        });
        // A height of 0 with weight 1 lets the WebView fill whatever space the ad leaves;
        // setAdPolicy relies on the WebView being at index 0 when no ad is present.
        mLinearLayout.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Stays registered until destroy; a view dropped without destroy stays reachable from
        // AppConfig and keeps getting property changes.
        mAppConfig.registerListener(this);
        sLogger.i("Loading view %d: %s", pIndex, pUri);
        mWebView.loadUrl(pUri);
    }

    public LinearLayout getLinearLayout() {
        return mLinearLayout;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void dispatchJavaScript(String pJavaScript) {
        sLogger.d("view %d <- %s", mIndex, pJavaScript);
        // The result callback is null, so any value the script returns is dropped.
        mWebView.evaluateJavascript(pJavaScript, null);
    }

    public void dispatchCallback(String pCallbackId, String pData) {
        // Builds, for example, bc.callback("cb7", {"ok":true}); the id is quoted, but pData is
        // spliced in raw and must already be JSON text such as CommandResult.serializeToJSONString
        // returns.
        dispatchJavaScript(JSBridge.CALLBACK_FUNCTION + "(" + JSONObject.quote(pCallbackId) + ", " + pData + ");");
    }

    public void dispatchEvent(String pEventName) {
        dispatchEvent(pEventName, null);
    }

    public void dispatchEvent(String pEventName, String pEventData) {
        // A null payload becomes the literal null, so onFocusChanged(true) sends
        // bc.event("viewfocus", null);.
        dispatchJavaScript(JSBridge.EVENT_FUNCTION + "(" + JSONObject.quote(pEventName) + ", "
                + (pEventData == null ? "null" : pEventData) + ");");
    }

    public void onFocusChanged(boolean pFocused) {
        dispatchEvent(pFocused ? VIEW_FOCUS_EVENT : VIEW_BLUR_EVENT);
    }

    /**
     * The page reads the id of the notification that launched the app as window.bc_notificationId.
     */
    @Override
    public void onPropertyChange(String pName, Object pValue) {
        if (AppConfig.LAUNCHING_NOTIFICATION_ID.equals(pName)) {
            dispatchNotificationId();
        }
    }

    private void dispatchNotificationId() {
        String id = mAppConfig.getProperty(AppConfig.LAUNCHING_NOTIFICATION_ID, null);
        // Sends, for example, window.bc_notificationId = "42"; or window.bc_notificationId = null;
        // when no id is set, so the page can test for null.
        dispatchJavaScript("window.bc_notificationId = " + (id == null ? "null" : JSONObject.quote(id)) + ";");
    }

    /**
     * Shows the policy's ad at its position, replacing any ad shown, or hides it.
     */
    public void setAdPolicy(AdPolicy pPolicy) {
        // Removes the current ad first so that at most one AdView is ever a child, which leaves
        // the WebView as the only child at index 0.
        if (mAdView != null) {
            mLinearLayout.removeView(mAdView);
            mAdView = null;
        }
        // A policy that shows no ad leaves the view with no ad at all.
        if (pPolicy.shouldShowAd()) {
            mAdView = new AdView(mKatamaDroid, pPolicy.getAdCode());
            // Index 0 puts the ad above the WebView; index 1 puts it after the WebView, which is
            // below it because the WebView is then the only other child.
            mLinearLayout.addView(mAdView, pPolicy.getPosition() == AdPolicy.AdPosition.TOP ? 0 : 1);
            mAdView.loadAd(pPolicy.getAdRequest());
        }
    }

    public AdView getAdView() {
        return mAdView;
    }

    public void changeHash(String pFragment) {
        // The fragment is quoted as a JavaScript string literal; setting only the hash moves
        // within the current page instead of loading a new one.
        dispatchJavaScript("window.location.hash = " + JSONObject.quote(pFragment) + ";");
    }

    public void reload() {
        mWebView.reload();
    }

    public Picture capturePicture() {
        return mWebView.capturePicture();
    }

    public void clearCache() {
        mWebView.clearCache(true);
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void destroy() {
        // Unregisters before destroying, so a later property change can't dispatch script into a
        // destroyed WebView.
        mAppConfig.unregisterListener(this);
        mWebView.destroy();
    }
}
