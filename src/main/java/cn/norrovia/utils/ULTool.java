/*
 * Reads typed values out of JSON objects with fallbacks, and applies the same readers to the
 * merged settings object that ULConfig holds. It also has a main-thread toast helper and a date
 * formatter. Every getter goes through get, which yields null for a null object, so a missing
 * object and a missing key both end in the default. The int getter narrows the long getter's
 * result, and the long getter accepts numbers and numeric strings alike.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.widget.Toast;

import cn.norrovia.base.ULConfig;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Settings and JSON helpers. Each JSON getter is safe on a null object and gives its default for a missing or
 * unfit value; a number may also come as a string, and a string getter gives a number as its text.
 */
public class ULTool {
    public static int getMergeJsonConfigInt(String key, int defaultValue) {
        return GetJsonValInt(ULConfig.getConfigJsonObject(), key, defaultValue);
    }

    public static String getMergeJsonConfigString(String key, String defaultValue) {
        return GetJsonVal(ULConfig.getConfigJsonObject(), key, defaultValue);
    }

    /** Shows the toast on the main thread, whatever thread calls. */
    public static void showToast(Activity activity, String msg) {
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    private static JsonValue get(JsonObject obj, String key) {
        return obj == null ? null : obj.get(key);
    }

    public static String GetJsonVal(JsonObject obj, String key, String defaultValue) {
        JsonValue value = get(obj, key);
        if (value == null) {
            return defaultValue;
        }
        // A non-string value is returned as its JSON text: the number 7 gives "7", an object gives
        // its braces, and a JSON null gives "null" rather than the default.
        return value.isString() ? value.asString() : value.toString();
    }

    public static int GetJsonValInt(JsonObject obj, String key, int defaultValue) {
        // The cast keeps only the low 32 bits, so a long outside int range wraps around instead of
        // falling back to the default.
        return (int) GetJsonValLong(obj, key, defaultValue);
    }

    public static long GetJsonValLong(JsonObject obj, String key, long defaultValue) {
        JsonValue value = get(obj, key);
        try {
            if (value != null && value.isNumber()) {
                // asLong parses the number's text as a whole long, so a fraction such as 7.5
                // throws, and the catch below turns that into the default.
                return value.asLong();
            }
            if (value != null && value.isString()) {
                // Surrounding spaces are trimmed first, so " 8 " gives 8, while "x" throws and
                // gives the default.
                return Long.parseLong(value.asString().trim());
            }
        } catch (RuntimeException e) {
            // not a whole number: the default
        }
        return defaultValue;
    }

    public static boolean GetJsonValBoolean(JsonObject obj, String key, boolean defaultValue) {
        JsonValue value = get(obj, key);
        return value != null && value.isBoolean() ? value.asBoolean() : defaultValue;
    }

    public static JsonObject GetJsonValObject(JsonObject obj, String key, JsonObject defaultValue) {
        JsonValue value = get(obj, key);
        return value != null && value.isObject() ? value.asObject() : defaultValue;
    }

    public static String formatDate(long time, String pattern) {
        // A new formatter is built on every call, so no instance is shared between threads. time
        // is epoch milliseconds and is shown in the device's default zone and locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
