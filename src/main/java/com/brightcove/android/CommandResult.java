/*
 * Holds a command's success flag, fixed at construction, and a result that may be a string, a
 * boolean, a JSONObject or a JSONArray. The setters return this so calls can be chained.
 * serializeToJSONString turns the held value into the JSON text that a view splices into
 * bc.callback, so that text must always be a valid JSON value.
 */
package com.brightcove.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a command: success or failure, and the value the page's callback receives.
 */
public class CommandResult {

    private final boolean mSuccess;
    /**
     * Set only through the typed setters and putToResult, so it is null or one of String, Boolean,
     * JSONObject or JSONArray.
     */
    private Object mResult;

    public CommandResult() {
        this(true);
    }

    public CommandResult(boolean pSuccess) {
        mSuccess = pSuccess;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public CommandResult setResult(String pResult) {
        mResult = pResult;
        return this;
    }

    public CommandResult setResult(boolean pResult) {
        mResult = pResult;
        return this;
    }

    public CommandResult setResult(JSONObject pResult) {
        mResult = pResult;
        return this;
    }

    public CommandResult setResult(JSONArray pResult) {
        mResult = pResult;
        return this;
    }

    /**
     * Puts a key into the result object; a result that is not an object is replaced by one.
     */
    public CommandResult putToResult(String pKey, Object pValue) {
        if (!(mResult instanceof JSONObject)) {
            // For example, setResult("done").putToResult("x", 1) discards "done" and leaves
            // {"x":1}.
            mResult = new JSONObject();
        }
        try {
            ((JSONObject) mResult).put(pKey, pValue);
        } catch (JSONException e) {
            // A JSONException from put, for example for a non-finite number, is rethrown unchecked
            // so that callers can chain without try blocks.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public CommandResult putErrorMessageToResult(String pMessage) {
        return putToResult("errorMessage", pMessage);
    }

    public CommandResult putErrorInfoToResult(int pCode, String pMessage) {
        // Gives {"errorCode": 3, "errorMessage": "..."} for code 3 and replaces any result that is
        // not an object.
        return putToResult("errorCode", pCode).putErrorMessageToResult(pMessage);
    }

    /**
     * The string result, or null when the result is not a string.
     */
    public String getResultString() {
        return mResult instanceof String ? (String) mResult : null;
    }

    /**
     * The result as JSON text: a string is quoted, no result gives {}.
     */
    public String serializeToJSONString() {
        if (mResult == null) {
            return "{}";
        }
        // A string is quoted so that the text stays a JSON value, e.g. hi becomes "hi"; a Boolean
        // gives true or false, and objects and arrays give their JSON text.
        return mResult instanceof String ? JSONObject.quote((String) mResult) : mResult.toString();
    }

    @Override
    public String toString() {
        return (mSuccess ? "success: " : "failure: ") + serializeToJSONString();
    }
}
