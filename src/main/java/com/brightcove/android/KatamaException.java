/*
 * A checked exception carrying only a message; ManifestFactory.create declares it among its
 * failures.
 */
package com.brightcove.android;

/**
 * Checked failure of the container, such as a manifest that can not be found.
 */
public class KatamaException extends Exception {

    private static final long serialVersionUID = 1L;

    public KatamaException(String message) {
        super(message);
    }
}
