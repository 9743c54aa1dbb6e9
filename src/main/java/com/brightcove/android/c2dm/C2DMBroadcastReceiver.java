/*
 * Handles incoming push broadcasts in a fixed order: other actions are ignored, the intent is
 * offered to each registered IntentFilter until one claims it, and otherwise the payload is parsed
 * and posted as a notification. The filter list is static, so it is shared by every receiver
 * instance, and a filter stays registered until unregisterIntentFilter removes it. The
 * notification carries the raw payload back into KatamaDroid when tapped.
 */
package com.brightcove.android.c2dm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brightcove.android.KatamaDroid;
import com.brightcove.android.PushNotificationMessage;
import com.brightcove.android.R;
import com.brightcove.android.api.IntentFilter;
import com.brightcove.android.util.Logger;

import org.json.JSONException;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives push messages. A registered IntentFilter (the running app) gets the first chance;
 * otherwise the message is shown as a status bar notification that opens the app.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

    private static final Logger sLogger = new Logger(C2DMBroadcastReceiver.class);

    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    public static final String EXTRA_PAYLOAD = "payload";

    public static final String CHANNEL_ID = "push";

    /**
     * Iteration works on a snapshot, so filters may register or unregister during onReceive.
     */
    private static final CopyOnWriteArrayList<IntentFilter> sIntentFilters =
            new CopyOnWriteArrayList<IntentFilter>();

    /**
     * Adds the filter unless it is already registered.
     */
    public static void registerIntentFilter(IntentFilter filter) {
        sIntentFilters.addIfAbsent(filter);
    }

    /**
     * Removes the filter if present; removing one that was never registered does nothing.
     */
    public static void unregisterIntentFilter(IntentFilter filter) {
        sIntentFilters.remove(filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!RECEIVE_ACTION.equals(intent.getAction())) {
            sLogger.d("Ignoring intent: %s", intent);
            return;
        }
        // Filters are asked in registration order; the first that returns true ends handling, and
        // no notification is shown.
        for (IntentFilter filter : sIntentFilters) {
            if (filter.filterIntent(intent)) {
                sLogger.d("Push message taken by %s", filter);
                return;
            }
        }

        String payload = intent.getStringExtra(EXTRA_PAYLOAD);
        PushNotificationMessage message;
        try {
            // A null payload, a payload that is not an object or one without an id throws here,
            // and the message is dropped after logging.
            message = new PushNotificationMessage(payload);
        } catch (JSONException e) {
            sLogger.e(e, "Dropping invalid push payload: %s", payload);
            return;
        }
        showNotification(context, message, payload);
    }

    private void showNotification(Context context, PushNotificationMessage message, String payload) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id's hash serves as both the notification id and the PendingIntent request code, so
        // a second push with the same id replaces the first notification and its tap intent.
        int notificationId = message.getId().hashCode();
        String appName = context.getString(R.string.app_name);
        // Falls back to the app name when the payload had no alert.
        String text = message.getAlert() != null ? message.getAlert() : appName;

        Intent launch = new Intent(context, KatamaDroid.class)
                .putExtra(EXTRA_PAYLOAD, payload)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT puts the new payload extra into a matching existing PendingIntent,
        // and FLAG_IMMUTABLE keeps others from filling in the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, notifications need a channel; it is created on the first message and
            // reused after that.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push notifications",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Auto-cancel removes the notification once it is tapped.
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_push_notification)
                .setContentTitle(appName)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();

        sLogger.d("Posting push notification %s", message.getId());
        manager.notify(notificationId, notification);
    }
}
