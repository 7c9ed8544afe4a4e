/*
 * Stand-in for the TapTap anti-addiction SDK (a real-name service, not rebuilt). startup answers later on the
 * main looper with 500 (passed), or once with nextStartupCode (9002, 1030, 1050 or 1000). What the game tells
 * it is kept in order in "told".
 */
package com.tapsdk.antiaddictionui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.antiaddiction.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AntiAddictionUIKit {
    public static final List<String> told = new CopyOnWriteArrayList<>();
    public static int nextStartupCode = 500;
    private static AntiAddictionUICallback callback;

    public static void init(Activity activity, Config config, AntiAddictionUICallback callback) {
        AntiAddictionUIKit.callback = callback;
        told.add("init:" + config.clientId);
    }

    /**
     * No dialog is shown here and extra is always null; the real kit runs its own sign-in and
     * real-name screens before it answers.
     */
    public static void startup(Activity activity, String userIdentifier) {
        told.add("startup:" + userIdentifier);
        int code = nextStartupCode;
        nextStartupCode = 500;
        AntiAddictionUICallback startupCallback = callback;
        new Handler(Looper.getMainLooper()).post(() -> startupCallback.onCallback(code, null));
    }

    public static void enterGame() {
        told.add("enterGame");
    }

    public static void leaveGame() {
        told.add("leaveGame");
    }

    public static void exit() {
        told.add("exit");
    }
}
