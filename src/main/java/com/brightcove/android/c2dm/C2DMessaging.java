/*
 * Builds a registration intent aimed at the push service package, carrying this app's identity as
 * a PendingIntent and the sender id from AppConfig, and starts it as a service. Nothing is
 * returned; the answer arrives later by broadcast, and failures to start are only logged.
 */
package com.brightcove.android.c2dm;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brightcove.android.AppConfig;
import com.brightcove.android.util.Logger;
import com.google.inject.Inject;

/**
 * Asks the push service to register this app, with the sender id from the app config.
 */
public class C2DMessaging {

    private static final Logger sLogger = new Logger(C2DMessaging.class);

    public static final String REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTER";

    public static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

    public static final String EXTRA_APP = "app";

    public static final String EXTRA_SENDER = "sender";

    private final AppConfig mAppConfig;

    @Inject
    public C2DMessaging(AppConfig appConfig) {
        mAppConfig = appConfig;
    }

    /**
     * Starts the push service's registration. The answer comes later as a broadcast; failures to
     * reach the service are logged, not thrown.
     */
    public void register(Context context) {
        Intent intent = new Intent(REGISTER_ACTION).setPackage(PUSH_SERVICE_PACKAGE);
        // The PendingIntent wraps an empty intent and is handed over as the app extra; this code
        // never fires it.
        intent.putExtra(EXTRA_APP,
                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        // The sender id is read from AppConfig on every register call.
        intent.putExtra(EXTRA_SENDER, mAppConfig.getStringProperty(AppConfig.GCM_SENDER_ID));
        try {
            ComponentName service = context.startService(intent);
            // startService returns null when no service matches the package and action, and that
            // case is logged as a warning instead of thrown.
            if (service == null) {
                sLogger.w("No push service found for registration.");
            } else {
                sLogger.i("Push registration requested.");
            }
        } catch (SecurityException e) {
            sLogger.e(e, "Push registration not allowed.");
        } catch (IllegalStateException e) {
            // This happens, for example, when the platform refuses a service start from the
            // background.
            sLogger.e(e, "Push registration could not start the service.");
        }
    }
}
