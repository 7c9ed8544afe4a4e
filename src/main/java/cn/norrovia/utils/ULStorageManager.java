/*
 * Keeps strings by key in one private SharedPreferences file that lasts across starts. getStorage
 * reads synchronously and hands the value to the callback before it returns. setStorage writes the
 * key, or removes it when the value is null.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings that last across starts, by key. getStorage answers null for a key that holds nothing.
 */
public class ULStorageManager {
    private static final String STORAGE_NAME = "NorroViaStorage";

    public interface CallBack {
        void onResult(String data);
    }

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    public static void getStorage(Context context, String key, CallBack callBack) {
        callBack.onResult(storage(context).getString(key, null));
    }

    /** A null value removes the key. */
    public static void setStorage(Context context, String key, String value) {
        SharedPreferences.Editor editor = storage(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getStorage right after already sees the new value.
        editor.apply();
    }
}
