/*
 * Converts org.json values into the forms sent over HTTP: a header list, a URL-encoded form body
 * and a string collection. Each method walks keys or elements in the order the JSON object or
 * array gives them. Values become text through toString.
 */
package com.brightcove.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions from JSON values.
 */
public class JSONUtil {

    /**
     * Turns a JSONObject of name to value into headers. Null or JSONObject.NULL gives an empty
     * list.
     */
    public static List<Header> toHttpHeaders(Object headers) throws JSONException {
        List<Header> result = new ArrayList<Header>();
        if (headers == null || headers == JSONObject.NULL) {
            return result;
        }
        // Any value other than a JSONObject, null or NULL fails here with ClassCastException.
        JSONObject json = (JSONObject) headers;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            // Every value becomes header text through toString, so the number 5 gives "5" and a
            // nested object gives its JSON text.
            result.add(new BasicHeader(name, json.get(name).toString()));
        }
        return result;
    }

    /**
     * Returns the object as "k1=v1&k2=v2", keys and values URL-encoded with UTF-8.
     */
    public static String toURLEncodedString(JSONObject json) throws JSONException {
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The separator goes before every pair except the first. So {a:1,b:2} gives "a=1&b=2",
            // and an empty object gives "".
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Example: key "q" with value "a b&c" gives "q=a+b%26c".
            sb.append(encode(key)).append('=').append(encode(json.get(key).toString()));
        }
        return sb.toString();
    }

    /**
     * Null or JSONObject.NULL gives null, a String a one-element list, a JSONArray its strings
     * in order.
     */
    public static Collection<String> convertToCollection(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            // Gives null, not an empty list, so callers must check for null before iterating.
            return null;
        }
        List<String> result = new ArrayList<String>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } else if (value instanceof String) {
            result.add((String) value);
        } else {
            // Numbers, booleans and objects are rejected rather than turned into text.
            throw new JSONException("Expected a string or an array: " + value);
        }
        return result;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
