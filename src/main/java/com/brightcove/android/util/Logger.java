/*
 * Sends each message to the matching android.util.Log level under a tag taken from the owning
 * class. Messages are formatted only when arguments are given.
 */
package com.brightcove.android.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, tagged with the simple name of the owning class. A message
 * with arguments is a String.format pattern; a message without arguments is logged as it is.
 */
public class Logger {

    private final String mTag;

    public Logger(Class<?> clazz) {
        // getSimpleName drops the package, so HttpUtil logs under the tag "HttpUtil".
        mTag = clazz.getSimpleName();
    }

    public void d(String msg, Object... args) {
        Log.d(mTag, format(msg, args));
    }

    public void d(Throwable t, String msg, Object... args) {
        Log.d(mTag, format(msg, args), t);
    }

    public void i(String msg, Object... args) {
        Log.i(mTag, format(msg, args));
    }

    public void w(String msg, Object... args) {
        Log.w(mTag, format(msg, args));
    }

    public void e(String msg, Object... args) {
        Log.e(mTag, format(msg, args));
    }

    public void e(Throwable t, String msg, Object... args) {
        Log.e(mTag, format(msg, args), t);
    }

    private static String format(String msg, Object... args) {
        // Without arguments the message never reaches String.format, so a literal "100%" is logged
        // as written instead of throwing.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }
}
