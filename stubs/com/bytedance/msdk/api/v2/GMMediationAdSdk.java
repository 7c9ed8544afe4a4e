/*
 * Stand-in for the ad mediation SDK (an ad service, not rebuilt). The config loads later on the main looper
 * after a callback is registered; then configLoadSuccess() is true.
 */
package com.bytedance.msdk.api.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GMMediationAdSdk {
    private static final List<GMSettingConfigCallback> configCallbacks = new CopyOnWriteArrayList<>();
    private static volatile boolean configLoaded;

    public static boolean configLoadSuccess() {
        return configLoaded;
    }

    public static void registerConfigCallback(GMSettingConfigCallback callback) {
        configCallbacks.add(callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            configLoaded = true;
            if (configCallbacks.remove(callback)) {
                callback.configLoad();
            }
        });
    }

    public static void unregisterConfigCallback(GMSettingConfigCallback callback) {
        configCallbacks.remove(callback);
    }
}
