/*
 * Forwards messages to Android logcat at debug, error or warning level under the caller's tag.
 */
package com.ralmenex.nativecommon;

import android.util.Log;

public class Console {

    public static void Log(String logTag, String logText) {
        Log.d(logTag, logText);
    }

    public static void LogError(String logTag, String logText) {
        Log.e(logTag, logText);
    }

    public static void LogWarning(String logTag, String logText) {
        Log.w(logTag, logText);
    }

}
