package com.brightcove.android;

/**
 * A small string store that outlives the process, used to keep the last good server answers.
 */
public interface CacheManager {

    /**
     * Stores the value under the key; a null value removes the key.
     */
    void put(String key, String value);

    /**
     * Returns the value stored under the key, or null when there is none.
     */
    String get(String key);
}
