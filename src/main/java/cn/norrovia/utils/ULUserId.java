/*
 * Gives a stable id for this install. It reads the id from storage, and if that is absent or empty
 * it makes a random UUID and stores it. The method is synchronized, so two first calls cannot each
 * make a different id.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * This device's user id: made once, then kept across starts.
 */
public class ULUserId {
    private static final String USER_ID_KEY = "NorroVia_UserId";

    public static synchronized String get(Context context) {
        // The one-element array lets the callback lambda set the result. The callback runs before
        // getStorage returns, so the value is ready on the next line.
        String[] userId = new String[1];
        ULStorageManager.getStorage(context, USER_ID_KEY, data -> userId[0] = data);
        if (TextUtils.isEmpty(userId[0])) {
            userId[0] = UUID.randomUUID().toString();
            ULStorageManager.setStorage(context, USER_ID_KEY, userId[0]);
        }
        return userId[0];
    }
}
