/*
 * Parses a push payload once, in the constructor, into a fixed id, alert and data, then later
 * builds a smaller JSON event for the page from the id, the data and a launched flag set
 * afterwards. Validation failures surface as JSONException, so callers can drop the message.
 */
package com.brightcove.android;

import com.brightcove.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message, parsed from the "payload" extra of a push intent:
 * {"id": "n1", "alert": "status bar text", "data": {...}}. Only "id" is required.
 */
public class PushNotificationMessage {

    private static final Logger sLogger = new Logger(PushNotificationMessage.class);

    private final String mId;

    private final String mAlert;

    /**
     * The "data" value as parsed (any JSON value), or null when absent or JSON null.
     */
    private final Object mData;

    /**
     * Defaults to false; only setAppLaunched changes it, and getPushNotificationEventData reads it
     * when called.
     */
    private boolean mAppLaunched;

    /**
     * @throws JSONException when the payload is null, not a JSON object, or has no non-empty "id"
     */
    public PushNotificationMessage(String payload) throws JSONException {
        if (payload == null) {
            throw new JSONException("No push payload");
        }
        JSONObject json = new JSONObject(payload);
        // A present but empty id, as in {"id": ""}, is rejected the same way as a missing or
        // JSON-null one.
        if (json.isNull("id") || json.getString("id").length() == 0) {
            throw new JSONException("Push payload has no id");
        }
        mId = json.getString("id");
        mAlert = json.isNull("alert") ? null : json.getString("alert");
        // get keeps the raw value, so data may be an object, array, string or number, and it is
        // put back unchanged into the event.
        mData = json.isNull("data") ? null : json.get("data");
    }

    public String getId() {
        return mId;
    }

    /**
     * The status bar text, or null when the payload had none.
     */
    public String getAlert() {
        return mAlert;
    }

    /**
     * Whether opening this notification launched the app; reported in the event data.
     */
    public void setAppLaunched(boolean appLaunched) {
        mAppLaunched = appLaunched;
    }

    /**
     * The JSON text {"id": ..., "data": ..., "appLaunched": ...} of the event for the page, or
     * null when the payload had no data.
     */
    public String getPushNotificationEventData() {
        // A payload without data produces no event, even though its id is known.
        if (mData == null) {
            return null;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("id", mId);
            event.put("data", mData);
            event.put("appLaunched", mAppLaunched);
            return event.toString();
        } catch (JSONException e) {
            sLogger.e(e, "Could not build the push event data.");
            return null;
        }
    }
}
