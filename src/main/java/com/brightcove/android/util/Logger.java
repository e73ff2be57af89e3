/*
 * Wraps android.util.Log so each class logs under its simple class name as the tag.
 */
package com.brightcove.android.util;

import android.util.Log;

/**
 * Logging over android.util.Log under one tag; a message is formatted only when arguments are
 * given.
 */
public class Logger {

    private final String mTag;

    public Logger(Class<?> pClass) {
        this(pClass.getSimpleName());
    }

    public Logger(String pTag) {
        mTag = pTag;
    }

    public void d(String pMessage, Object... pArgs) {
        Log.d(mTag, format(pMessage, pArgs));
    }

    public void i(String pMessage, Object... pArgs) {
        Log.i(mTag, format(pMessage, pArgs));
    }

    public void w(String pMessage, Object... pArgs) {
        Log.w(mTag, format(pMessage, pArgs));
    }

    public void e(String pMessage, Object... pArgs) {
        Log.e(mTag, format(pMessage, pArgs));
    }

    private static String format(String pMessage, Object... pArgs) {
        // With no arguments the message is logged as is, so "100% done" needs no escaping; with
        // arguments String.format fills in the specifiers.
        return pArgs.length == 0 ? pMessage : String.format(pMessage, pArgs);
    }
}
