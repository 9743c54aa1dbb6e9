/*
 * Names shared by both sides of the bridge; AdEnabledWebView builds its JavaScript from them, so
 * page scripts must use the same names.
 */
package com.brightcove.android;

/**
 * The page side of the bridge, as the views speak to it: a page sends commands through the
 * JavaScript interface named {@link #INTERFACE_NAME}, and gets callbacks and events through the
 * functions named here.
 */
public class JSBridge {

    public static final String INTERFACE_NAME = "PluginManager";
    public static final String CALLBACK_FUNCTION = "bc.callback";
    public static final String EVENT_FUNCTION = "bc.event";
}
