/*
 * Hashes strings to hex MD5 and tests whether text is blank.
 */
package com.brightcove.android.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of s, or null for null.
     */
    public static String md5(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Masking with 0xff turns a byte of -1 into 255, which prints as "ff". %02x pads
                // 10 to "0a", so the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when s is null or blank.
     */
    public static boolean isEmptyString(String s) {
        // trim strips only characters up to the space character, so "  " counts as blank.
        return s == null || s.trim().length() == 0;
    }
}
