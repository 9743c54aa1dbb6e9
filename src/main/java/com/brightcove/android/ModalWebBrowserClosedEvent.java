/*
 * An empty marker event; its type alone signals that the browser closed.
 */
package com.brightcove.android;

/**
 * Posted on the event bus when the modal web browser finishes.
 */
public class ModalWebBrowserClosedEvent {

    public ModalWebBrowserClosedEvent() {
    }
}
