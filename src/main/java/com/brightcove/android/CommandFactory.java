/*
 * Turns the JSON a page passes through the bridge into a Command tagged with the sending view's
 * index.
 */
package com.brightcove.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the command JSON a page sends:
 * {"action": "...", "options": {...}, "successCallbackId": "...", "failureCallbackId": "..."}.
 */
public class CommandFactory {

    /**
     * Missing options are empty; malformed JSON or a missing action throws JSONException.
     */
    public Command parseCommand(String pJson, int pViewIndex) throws JSONException {
        JSONObject json = new JSONObject(pJson);
        // optJSONObject gives null when options is absent or not an object, so a Command never
        // holds null options.
        JSONObject options = json.optJSONObject("options");
        return new Command(json.getString("action"), options == null ? new JSONObject() : options,
                json.optString("successCallbackId", null), json.optString("failureCallbackId", null), pViewIndex);
    }
}
