/*
 * The checked exception Downloader throws when a caller asks for, or removes, a download id that
 * has no record.
 */
package com.brightcove.android.download;

/**
 * Thrown when a download id is not known to the {@link Downloader}.
 */
public class ElementNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ElementNotFoundException(String message) {
        super(message);
    }
}
