/*
 * Reads the device facts a report carries: IPv4 address, model, carrier, telephony id, Android id
 * and the app's version code. Each call asks the system afresh and caches nothing. Four of the six
 * methods return an empty string or 0, rather than throwing, when the system gives nothing.
 */
package com.game.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Facts about this device that the reports carry.
 */
public class DeviceUtil {

    /**
     * This device's first IPv4 address that is not a loopback one, or an empty string.
     */
    public static String getHostIP() {
        try {
            // Interfaces and their addresses are walked in the order the system lists them. On a
            // device with both WIFI and mobile data, the first match wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is printed and then treated like finding no address.
            e.printStackTrace();
        }
        return "";
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getOperators(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives an empty carrier name instead of a
        // NullPointerException.
        return telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
    }

    /**
     * The telephony device id (IMEI), or an empty string where the system withholds it.
     */
    public static String getDeviceID(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Throws SecurityException without the phone-state permission, and on newer Android
            // releases that withhold this id from ordinary apps.
            String deviceId = telephonyManager.getDeviceId();
            return deviceId == null ? "" : deviceId;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getAppVersionCode(Context context) {
        try {
            // versionCode is the integer build number, not the version name shown to users.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is normally found, so this 0 is only a fallback.
            return 0;
        }
    }
}
