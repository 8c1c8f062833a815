/*
 * Stand-in for SafeDK's logger (the SafeDK SDK cannot be had here): it writes the line to the
 * Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
