/*
 * Serves as the application-wide Guice injector provider and keeps two counts: components that are
 * alive and activities that are started. The first component created builds the injector, injects
 * this object and enters the context scope, and starts C2DM registration when push notifications
 * are enabled. The last component destroyed exits the scope. The first started activity and the
 * last stopped one notify the registered life-cycle listeners of application start and stop.
 */
package com.brightcove.android;

import android.app.Application;

import com.brightcove.android.c2dm.C2DMessaging;
import com.brightcove.android.dependency.ContextModule;
import com.brightcove.android.dependency.ContextScope;
import com.brightcove.android.util.Logger;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;

/**
 * @exclude
 */
public class KatamaApplication extends Application implements Provider<Injector> {

    public static interface AppLifeCycleEventListener {
        void onApplicationStart();

        void onApplicationStop();
    }

    private static final Logger sLogger = new Logger(KatamaApplication.class);

    /**
     * Stays null until the first onComponentCreate, so getInjector and get return null before then
     * when assertions are off.
     */
    private Injector mInjector;

    /**
     * Set by injectMembers in createInjector rather than by the platform, so it is usable only
     * after the injector exists.
     */
    @Inject
    @Named("ContextScope")
    private ContextScope mScope;

    int mSessionCounter = 0;
    int mComponentCounter = 0;

    List<AppLifeCycleEventListener> mLifeCycleEventListeners = new ArrayList<AppLifeCycleEventListener>();

    @Override
    public void onCreate() {
        sLogger.i("onCreate()");

        super.onCreate();
    }

    public Injector getInjector() {
        assert (mInjector != null);
        return mInjector;
    }

    private void createInjector() {
        mInjector = Guice.createInjector(new ContextModule(this));
        mInjector.injectMembers(this);
        sLogger.d("ContextScope: %s", mScope);
    }

    public void registerLifeCycleEventListener(AppLifeCycleEventListener listener) {
        if (!mLifeCycleEventListeners.contains(listener)) {
            mLifeCycleEventListeners.add(listener);
        }
    }

    public void unregisterLifeCycleEventListener(AppLifeCycleEventListener listener) {
        mLifeCycleEventListeners.remove(listener);
    }

    // Setup and destroy application context

    void onComponentCreate() {
        sLogger.i("onActivityCreate(), %s", mComponentCounter);
        mComponentCounter++;
        if (mComponentCounter == 1) {
            onApplicationCreate();
        }
    }

    private void onApplicationCreate() {
        sLogger.i("onApplicationCreate()");
        createInjector();
        // Must follow createInjector, which is what fills mScope.
        mScope.enter();
        // Start C2DM registration process
        if (mInjector.getInstance(AppConfig.class).getBooleanProperty(AppConfig.PUSH_NOTIFICATION_ENABLED)) {
            C2DMessaging c2dm = mInjector.getInstance(C2DMessaging.class);
            c2dm.register(getApplicationContext());
        }

    }

    void onComponentDestroy() {
        mComponentCounter--;
        if (mComponentCounter == 0) {
            onApplicationDestroy();
        }
        // Create and destroy calls must be paired; this check only runs with assertions enabled.
        assert (mComponentCounter >= 0);
    }

    private void onApplicationDestroy() {
        sLogger.i("onApplicationDestroy()");
        // A later onComponentCreate from zero builds a fresh injector and enters the scope again.
        mScope.exit();
    }

    // Handle application Start/Stop privately
    void onActivityStart() {
        mSessionCounter++;
        // Because of the counter, moving between two activities does not fire stop and start
        // events: the next activity's start comes before the previous one's stop.
        if (mSessionCounter == 1) {
            onApplicationStart();
        }
    }

    void onActivityStop() {
        mSessionCounter--;
        if (mSessionCounter == 0) {
            onApplicationStop();
        }
        assert (mSessionCounter >= 0);
    }

    void onApplicationStart() {
        sLogger.i("onApplicationStart()");
        for (AppLifeCycleEventListener listener : mLifeCycleEventListeners) {
            listener.onApplicationStart();
        }
    }

    void onApplicationStop() {
        sLogger.i("onApplicationStop()");
        for (AppLifeCycleEventListener listener : mLifeCycleEventListeners) {
            listener.onApplicationStop();
        }
    }

    @Override
    public Injector get() {
        return getInjector();
    }
}
