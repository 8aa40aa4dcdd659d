/*
 * Writes error-level log lines under a given tag, or JJLog by default, unless a process-wide
 * static flag has turned logging off.
 */
package com.jalridex.olislibrary_v3.tool;

import android.util.Log;

/**
 * Error-level logging that setIsLog(false) silences.
 */
public class JJLog {

    private static final String TAG = "JJLog";
    private static boolean isLog = true;

    public static void setIsLog(boolean log) {
        isLog = log;
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (isLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
