package com.brightcove.android.plugins;

import android.content.Intent;

import com.brightcove.android.AppConfig;
import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.KatamaRuntimeException;
import com.brightcove.android.PushNotificationMessage;
import com.brightcove.android.api.IntentFilter;
import com.brightcove.android.c2dm.C2DMBroadcastReceiver;
import com.brightcove.android.util.Logger;

/**
 * Push intents come two ways: launch or new intents through checkForPushNotification with launch
 * set, and broadcasts while resumed through filterIntent.
 */
public class C2DMPlugin extends BaseInternalPlugin implements IntentFilter {

    private static Logger sLogger = new Logger(C2DMPlugin.class);

    @Override
    public void initialize() {
        sLogger.i("initialize()");
        // The intent that started the activity counts as a notification launch, so its id is
        // recorded.
        checkForPushNotification(getContext().getIntent(), true);
    }

    @Override
    public void onNewIntent(Intent pIntent) {
        sLogger.d("onNewIntent()");

        // A new intent delivered to the running activity is also treated as a launch.
        checkForPushNotification(pIntent, true);
    }

    @Override
    public boolean filterIntent(final Intent pIntent) {

        boolean isIntentHandled = false;
        // push notifications received while running are handled on the UI handler
        if (C2DMBroadcastReceiver.RECEIVE_ACTION.equals(pIntent.getAction())) {
            // Processing runs later on the UI handler; the true return value only says the action
            // matched, not that the payload was valid.
            getContext().getHandler().post(new Runnable() {

                public void run() {
                    // Not a launch, so launchingNotificationId is left unchanged for pushes
                    // received while running.
                    checkForPushNotification(pIntent, false);
                }
            });
            isIntentHandled = true;
        }

        return isIntentHandled;
    }

    public CommandResult exec(Command pCommand) throws Exception {

        // Any call to exec throws.
        throw new KatamaRuntimeException("C2DMPlugin.exec() should not be called.");
    }

    @Override
    public void onResume() {

        sLogger.d("onResume()");

        // Registration lasts only from onResume to onPause, so broadcasts while paused never reach
        // filterIntent.
        C2DMBroadcastReceiver.registerIntentFilter(this);
    }

    @Override
    public void onPause() {

        sLogger.d("onPause()");

        C2DMBroadcastReceiver.unregisterIntentFilter(this);
        // Clearing on every pause means a later resume does not still report the earlier
        // notification as the launching one.
        clearBCNotificationId();
    }

    /**
     * Unsets the launching notification id in the app config.
     */
    public void clearBCNotificationId() {

        sLogger.i("Clearing window.bc_notificationId");
        
        getAppConfig().setProperty(AppConfig.LAUNCHING_NOTIFICATION_ID, null);
    }

    /**
     * Checks whether the intent carries a C2DM push notification payload and, if so, dispatches
     * it as a pushnotification event.
     *
     * @param pIntent the intent to check
     * @param pAppLaunchedByNotification whether the notification launched the app; if so its id
     *            is stored in the app config
     */
    void checkForPushNotification(Intent pIntent, boolean pAppLaunchedByNotification) {

        // Intents without a "payload" extra are ignored with no log.
        if (pIntent != null && pIntent.getStringExtra(C2DMBroadcastReceiver.EXTRA_PAYLOAD) != null) {

            try {
                PushNotificationMessage message =
                        new PushNotificationMessage(pIntent.getStringExtra(C2DMBroadcastReceiver.EXTRA_PAYLOAD));

                sLogger.d("Intent: " + pIntent + ", Message payload: "
                        + pIntent.getStringExtra(C2DMBroadcastReceiver.EXTRA_PAYLOAD));

                // mark whether this notification launched the app
                message.setAppLaunched(pAppLaunchedByNotification);

                // create event data which will be fired as notification event
                String pushNotificationEventData = message.getPushNotificationEventData();
                String notificationId = message.getId();
                
                if (pAppLaunchedByNotification) {
                    
                    sLogger.d("Setting appconfig ...");
                    // The id is stored before any event is dispatched, so listeners can read it.
                    // It is stored even when there is no event data.
                    getAppConfig().setProperty(AppConfig.LAUNCHING_NOTIFICATION_ID, notificationId);
                }

                // No event is dispatched when the message yields no event data.
                if (pushNotificationEventData != null) {

                    // dispatch this message as an event
                    if (getViewStack() != null) {

                        sLogger.d("Dispatching pushnotification event.");

                        getViewStack()
                                .dispatchEvent("pushnotification",
                                        pushNotificationEventData);
                    } else {

                        sLogger.e("ViewStack is not instantiated when we try"
                                + " to send a pushing notification event.");
                    }
                }
            } catch (Exception ex) {

                // Parse and dispatch errors are logged and swallowed, so a bad payload never
                // throws out of an intent callback.
                sLogger.e(ex, "Error processing intent for C2DM push notification.");
            }
        }
    }
}
