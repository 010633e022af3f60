package com.game.sdk.log;

import android.util.Log;

/**
 * The SDK's debug log: the given parts on one line under one tag.
 */
public class NSLog {
    private static final String TAG = "NSSDK";

    public static void log(String... messages) {
        Log.d(TAG, String.join(" ", messages));
    }
}
