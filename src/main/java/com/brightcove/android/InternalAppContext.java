/*
 * Lets callers run a JavaScript string in the currently shown view.
 */
package com.brightcove.android;

/**
 * @exclude
 */
public interface InternalAppContext {

    public void dispatchJavascriptToCurrentView(String javascript);
}
