/*
 * Stand-in for the Logger of an ad-monitoring SDK that no package registry serves. It has only
 * the member that LiveActivityService calls and hands each line to android.util.Log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
