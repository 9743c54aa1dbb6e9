/*
 * Encodes text as base64 of its UTF-8 bytes. NO_WRAP keeps the output on one line with no trailing
 * newline.
 */
package com.brightcove.android.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding of text.
 */
public class Base64Coder {

    /**
     * Returns the base64 (no line breaks) of the UTF-8 bytes of s.
     */
    public static String encodeString(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
