package com.game.sdk.util;

import android.content.Context;

import java.util.UUID;

/**
 * The SDK's own device id, kept in external storage so that a reinstall finds it again.
 */
public class DeviceIdUtil {

    private static String fileName(Context context) {
        return ".NsDeviceId" + context.getPackageName();
    }

    public static String createDeviceId(Context context) {
        String deviceId = UUID.randomUUID().toString();
        FileUtil.write(deviceId, fileName(context));
        return deviceId;
    }

    /**
     * Returns the id createDeviceId kept, or an empty string when there is none.
     */
    public static String getSavedDeviceId(Context context) {
        return FileUtil.read(fileName(context));
    }
}
