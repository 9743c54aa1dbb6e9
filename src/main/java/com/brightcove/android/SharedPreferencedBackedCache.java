/*
 * Stores cache strings in the app's private "app_cache" preferences file. Writes are applied
 * asynchronously, and reads return null for unknown keys.
 */
package com.brightcove.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * CacheManager kept in a private SharedPreferences file of the app.
 */
public class SharedPreferencedBackedCache implements CacheManager {

    /**
     * Name of the preferences file that holds the cache.
     */
    public static final String PREFS_NAME = "app_cache";

    private final SharedPreferences mPrefs;

    public SharedPreferencedBackedCache(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void put(String key, String value) {
        // A null value removes the key, so a later get returns null, just as it does for a key
        // that was never stored.
        if (value == null) {
            mPrefs.edit().remove(key).apply();
        } else {
            mPrefs.edit().putString(key, value).apply();
        }
    }

    @Override
    public String get(String key) {
        return mPrefs.getString(key, null);
    }
}
