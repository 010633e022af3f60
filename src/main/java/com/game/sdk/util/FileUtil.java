package com.game.sdk.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Small text files in external storage, outside the app's private data, so that they outlive a
 * reinstall.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * Returns the file's text, or an empty string when it is missing or unreadable.
     */
    public static String read(String name) {
        File file = file(name);
        if (!file.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "read " + name, e);
            return "";
        }
    }

    public static void write(String content, String name) {
        File file = file(name);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "write " + name, e);
        }
    }
}
