/*
 * An unchecked exception carrying only a message; KatamaDroid throws it when no manifest loads,
 * which stops the activity from being created.
 */
package com.brightcove.android;

/**
 * Unchecked failure of the container, such as a command sent to a plugin that takes none.
 */
public class KatamaRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KatamaRuntimeException(String message) {
        super(message);
    }
}
