/*
 * Turns the active connection into one of four labels that a report can carry.
 */
package com.game.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is on: WIFI, mobile, other or none.
 */
public class NetworkUtil {

    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // A missing connectivity service, no active network, or a network not yet connected all
        // give "none".
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "none";
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        // Any other connected transport, such as Ethernet or Bluetooth, is "other".
        return "other";
    }
}
