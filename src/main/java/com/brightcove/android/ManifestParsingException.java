/*
 * A checked exception that parsers throw when manifest text can not become an AppManifest, keeping
 * the underlying cause.
 */
package com.brightcove.android;

/**
 * The manifest text could not be read as an app manifest.
 */
public class ManifestParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ManifestParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
