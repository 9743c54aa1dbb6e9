/*
 * Shows the deactivation HTML from the launching intent in a full-screen WebView, and asks for the
 * app status again each time the activity is restarted. If the app is still deactivated, the page
 * is replaced with the latest HTML from the response. Otherwise the main activity is launched and
 * this screen finishes.
 */
package com.brightcove.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brightcove.android.util.Base64Coder;
import com.brightcove.android.util.Logger;
import com.google.inject.Inject;

/**
 * @exclude
 */
public class AppDeactivatedScreenActivity extends BaseActivity implements FetchAppStatusCallback {

    private static Logger sLogger = new Logger(AppDeactivatedScreenActivity.class);

    WebView mLockScreen;

    @Inject
    AppConfig mAppConfig;

    CacheManager mCacheManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sLogger.i("onCreate()");
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android only accepts window features requested
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        sLogger.i("Application is being deactivated.");
        setContentView(R.layout.app_locked_screen);

        mLockScreen = findViewById(R.id.lock_screen);
        mLockScreen.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings settings = mLockScreen.getSettings();
        settings.setJavaScriptEnabled(true);

        String html = getIntent().getExtras().getString(KatamaDroid.EXTRA_DEACTIVATION_HTML);
        sLogger.d("html: %s", html);
        // The markup is Base64-encoded and loaded with the "base64" encoding so that characters
        // such as '#' or '%' are not read as URL escapes by loadData.
        mLockScreen.loadData(Base64Coder.encodeString(html), "text/html", "base64");
    }

    @Override
    protected void onRestart() {
        sLogger.i("onRestart()");
        super.onRestart();
        startFetchAppStatusTask();
    }

    /**
     * Created on first use and then reused for every status fetch.
     */
    public CacheManager getCacheManager() {
        if (mCacheManager == null) {
            mCacheManager = new SharedPreferencedBackedCache(this);
        }
        return mCacheManager;
    }

    private void startFetchAppStatusTask() {
        FetchAppStatusAsyncTask t = new FetchAppStatusAsyncTask(this, this, mAppConfig, getCacheManager());
        t.execute();
    }

    @Override
    public void onAppStatus(FetchAppStatusResponse response) {
        // A null response leaves the current page on screen, and the next restart tries again.
        if (response != null) {
            if (response.isAppDeactivated()) {
                mLockScreen.loadData(Base64Coder.encodeString(response.getDeactivationHTML()), "text/html", "base64");
            } else {
                startActivity(new Intent().setClass(getApplicationContext(), KatamaDroid.class));
                finish();
            }
        }
    }
}
