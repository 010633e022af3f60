package com.game.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's preferences, all in one SharedPreferences file.
 */
public class SpUtil {
    private static final String FILE_NAME = "ns_sdk_preferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores String, Integer, Long, Boolean and Float as such, and any other object as Gson JSON.
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else {
            editor.putString(key, GsonUtil.getGson().toJson(object));
        }
        editor.apply();
    }

    /**
     * Returns the stored value of the default's type, or the default when the key is absent.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = preferences(context);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        return sp.getString(key, (String) defaultObject);
    }

    /**
     * Parses a map stored as JSON; numbers come back as Double. Empty when the key is absent.
     */
    public static <V> Map<String, V> getMap(Context context, String key) {
        String json = preferences(context).getString(key, "");
        if (json.isEmpty()) {
            return new HashMap<>();
        }
        return GsonUtil.getGson().fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
