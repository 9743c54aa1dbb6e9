/*
 * Ties each activity's lifecycle to KatamaApplication's counters and injector, so subclasses get
 * their @Inject fields filled once super.onCreate returns.
 */
package com.brightcove.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Superclass of the app's activities: counts them as components and started activities of
 * KatamaApplication, and injects their @Inject fields from its injector.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Counted before super.onCreate runs; onComponentDestroy in onDestroy balances it.
        getKatamaApplication().onComponentCreate();
        super.onCreate(savedInstanceState);
        // Injection happens after super.onCreate, so a subclass may use its injected fields, such
        // as KatamaDroid's mAppConfig, only after calling super.onCreate.
        getKatamaApplication().getInjector().injectMembers(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getKatamaApplication().onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getKatamaApplication().onActivityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getKatamaApplication().onComponentDestroy();
    }

    public KatamaApplication getKatamaApplication() {
        return (KatamaApplication) getApplication();
    }
}
