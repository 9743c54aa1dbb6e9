/*
 * Parses the status JSON eagerly in the constructor, so an instance always holds a definite
 * deactivated flag and a non-null deactivation page.
 */
package com.brightcove.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app status sent by the publishing server:
 * {"deactivated": true|false, "deactivationHTML": "..."}.
 */
public class FetchAppStatusResponse {

    private final boolean mAppDeactivated;

    private final String mDeactivationHTML;

    /**
     * @param json the server's JSON text
     * @throws JSONException when the text is not a JSON object or has no boolean "deactivated"
     */
    public FetchAppStatusResponse(String json) throws JSONException {
        // Checked here so that a null text fails with the same exception type as bad text.
        if (json == null) {
            throw new JSONException("No app status text");
        }
        JSONObject obj = new JSONObject(json);
        mAppDeactivated = obj.getBoolean("deactivated");
        // isNull is true both for an absent key and for an explicit null, so either one gives "".
        mDeactivationHTML = obj.isNull("deactivationHTML") ? "" : obj.getString("deactivationHTML");
    }

    public boolean isAppDeactivated() {
        return mAppDeactivated;
    }

    /**
     * The page to show while the app is deactivated; an empty string when the server sent none.
     */
    public String getDeactivationHTML() {
        return mDeactivationHTML;
    }
}
