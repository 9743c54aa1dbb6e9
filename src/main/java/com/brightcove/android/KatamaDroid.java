/*
 * Runs the whole app from one activity. onCreate loads the manifest, publishes its plugin
 * descriptors to AppConfig, builds the ViewStack and the InternalPluginManager, shows the home
 * view and starts the status check, which may replace this activity with the deactivation screen.
 * Lifecycle calls are passed on to the plugin manager and the view stack. Activity results go to
 * handlers kept by request code, the Back key goes to an optional listener, and the EventBus
 * delivers modal browser closings to the current view.
 */
package com.brightcove.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.brightcove.android.plugins.AdPolicy;
import com.brightcove.android.util.Logger;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

/**
 * The main activity: loads the app manifest (the intent's http(s) URL, else the bundled assets),
 * shows its home view, runs the page commands through the internal plugins and checks whether the
 * app has been deactivated.
 */
public class KatamaDroid extends BaseActivity implements FetchAppStatusCallback {

    /**
     * Takes the device's Back key while it is set.
     */
    public interface GoBackButtonListener {
        void onGoBackButtonPressed();
    }

    private static final Logger sLogger = new Logger(KatamaDroid.class);
    /**
     * Extra key that carries the deactivation page from onAppStatus to
     * AppDeactivatedScreenActivity.
     */
    static final String EXTRA_DEACTIVATION_HTML = "com.brightcove.android.katama.deactivation_html";
    static final String MODAL_WEB_BROWSER_CLOSED_EVENT = "modalwebbrowserclosed";

    /**
     * Filled by BaseActivity.onCreate through the application's injector, so it is null until
     * super.onCreate returns.
     */
    @Inject
    AppConfig mAppConfig;

    @Inject
    ManifestFactory mManifestFactory;

    @Inject
    EventBus mEventBus;

    private AppManifest mManifest;
    private ViewStack mViewStack;
    private InternalPluginManager mPluginManager;
    private Handler mHandler;
    private GoBackButtonListener mGoBackButtonListener;
    /**
     * Handlers waiting for an activity result, keyed by request code; each is removed when its
     * result arrives.
     */
    private final Map<Integer, ActivityResultHandler> mActivityResultHandlers = new HashMap<Integer, ActivityResultHandler>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sLogger.i("onCreate()");
        // Must come first, because it injects mAppConfig, mManifestFactory and mEventBus, which
        // are used below.
        super.onCreate(savedInstanceState);
        // A handler on the main looper, given out through getHandler so that other threads can
        // post work back to the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.main);
        // getDataString is null when the launching intent has no data.
        mManifest = loadManifest(getIntent().getDataString());
        // Set before the view stack and plugin manager are created, so anything that reads it
        // while they are set up sees this manifest's descriptors.
        mAppConfig.setProperty(AppConfig.PLUGIN_DESCRIPTORS, mManifest.getPluginDescriptors());
        // The plugin loader hands the view stack to plugins, and views bind to the plugin manager.
        mViewStack = new ViewStack(this, mAppConfig);
        mPluginManager = new InternalPluginManager(this, new InternalPluginLoader());
        // Registered before the home view loads, so any ModalWebBrowserClosedEvent posted from now
        // on reaches onModalWebBrowserClosed.
        mEventBus.register(this);
        // Views call getPluginManager() when they are built, so mPluginManager must already be set
        // here.
        mViewStack.goForwardToHomeView();
        mPluginManager.onCreate();
        // The status check runs only for a valid app config; its answer arrives later in
        // onAppStatus on the UI thread.
        if (mAppConfig.isAppValid()) {
            new FetchAppStatusAsyncTask(this, this, mAppConfig, new SharedPreferencedBackedCache(this)).execute();
        }
    }

    private AppManifest loadManifest(String pUrl) {
        AppManifest manifest = null;
        try {
            manifest = mManifestFactory.create(pUrl);
        } catch (Exception e) {
            sLogger.e(e, "Can not load the app manifest: %s", pUrl);
        }
        if (manifest == null) {
            throw new KatamaRuntimeException("No app manifest could be loaded from: " + pUrl);
        }
        return manifest;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPluginManager.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mPluginManager.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPluginManager.onResume();
        mViewStack.onResume();
    }

    @Override
    protected void onPause() {
        // Plugins and views pause before super.onPause, the reverse of onResume, where they resume
        // after it.
        mPluginManager.onPause();
        mViewStack.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mPluginManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Plugins are stopped while the views still exist, and the EventBus registration is
        // dropped before the views are destroyed, so no event reaches a destroyed view.
        mPluginManager.onDestroy();
        mEventBus.unregister(this);
        mViewStack.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent pIntent) {
        super.onNewIntent(pIntent);
        // setIntent makes later getIntent calls return the new intent; plugins are handed it as
        // well.
        setIntent(pIntent);
        mPluginManager.onNewIntent(pIntent);
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        // Only the Back key is taken, and only while a listener is set; returning true skips the
        // activity's default Back handling.
        if (pKeyCode == KeyEvent.KEYCODE_BACK && mGoBackButtonListener != null) {
            mGoBackButtonListener.onGoBackButtonPressed();
            return true;
        }
        return super.onKeyDown(pKeyCode, pEvent);
    }

    /**
     * Starts an activity whose result goes to the handler, by request code.
     */
    public void startActivityForResult(ActivityResultHandler pHandler, Intent pIntent, int pRequestCode) {
        // A second request with the same code replaces the earlier handler, which then never gets
        // its result.
        mActivityResultHandlers.put(pRequestCode, pHandler);
        startActivityForResult(pIntent, pRequestCode);
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        // remove, not get, so each handler runs at most once; results for codes with no handler go
        // to the default handling.
        ActivityResultHandler handler = mActivityResultHandlers.remove(pRequestCode);
        if (handler != null) {
            handler.handleActivityResult(pRequestCode, pResultCode, pData);
        } else {
            super.onActivityResult(pRequestCode, pResultCode, pData);
        }
    }

    @Override
    public void onAppStatus(FetchAppStatusResponse pResponse) {
        // A null response, meaning no answer and nothing cached, leaves the app running.
        if (pResponse != null && pResponse.isAppDeactivated()) {
            sLogger.i("The app is deactivated.");
            startActivity(new Intent(this, AppDeactivatedScreenActivity.class)
                    .putExtra(EXTRA_DEACTIVATION_HTML, pResponse.getDeactivationHTML()));
            // The app activity finishes, so Back from the deactivation screen does not return to
            // it.
            finish();
        }
    }

    /**
     * Tells the current view that the modal web browser it opened has closed.
     */
    @Subscribe
    public void onModalWebBrowserClosed(ModalWebBrowserClosedEvent pEvent) {
        mViewStack.dispatchEventToCurrentView(MODAL_WEB_BROWSER_CLOSED_EVENT);
    }

    public void setGoBackButtonListener(GoBackButtonListener pListener) {
        mGoBackButtonListener = pListener;
    }

    public void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void showStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setAdPolicyToView(int pViewIndex, AdPolicy pPolicy) {
        // pViewIndex is an index into the view stack, the same kind of index that
        // Command.getViewIndex carries.
        mViewStack.getChildView(pViewIndex).setAdPolicy(pPolicy);
    }

    public boolean externalStorageWritable() {
        // Writable only when storage is fully mounted; MEDIA_MOUNTED_READ_ONLY counts as not
        // writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public ViewStack getViewStack() {
        return mViewStack;
    }

    public AppManifest getManifest() {
        return mManifest;
    }

    public AppConfig getAppConfig() {
        return mAppConfig;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public InternalPluginManager getPluginManager() {
        return mPluginManager;
    }

    public int getCurrentViewIndex() {
        return mViewStack.getCurrentViewIndex();
    }
}
