/*
 * Writes errors to logcat under one fixed tag, formatting the message with the root locale so
 * output does not vary by device locale.
 */
package me.vallator.devqs.utils;

import android.util.Log;

import java.util.Locale;

public final class Logger {
    private static final String TAG = "DevQS";

    public static void log(String msg, Object... args) {
        Log.e(TAG, String.format(Locale.ROOT, msg, args));
    }

    public static void log(Throwable t, String msg, Object... args) {
        Log.e(TAG, String.format(Locale.ROOT, msg, args), t);
    }

    private Logger() {
        // no-op
    }
}
