/*
 * Stand-in for the TapTap sign-in SDK, a sign-in service that is not rebuilt here. Results arrive later on the
 * main looper. startTapLogin signs in the current account ("local" at first); setNextLogin makes the next one a
 * cancel, an error, or a sign-in of another account.
 */
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapLoginHelper {
    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    private static String clientId;
    private static TapLoginResultCallback callback;
    private static Profile currentProfile;
    private static String account = "local";
    private static String nextLogin;

    public static void init(Context context, String clientId) {
        TapLoginHelper.clientId = clientId;
    }

    public static void registerLoginCallback(TapLoginResultCallback callback) {
        TapLoginHelper.callback = callback;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    /** "cancel" or "error" for the next sign-in only; any other word is the account signed in from then on. */
    public static void setNextLogin(String next) {
        if ("cancel".equals(next) || "error".equals(next)) {
            nextLogin = next;
        } else {
            account = next;
        }
    }

    /**
     * Activity and permissions are ignored and no authorization page opens in this stub; the real
     * helper sends the player through TapTap's authorization first.
     */
    public static void startTapLogin(Activity activity, String... permissions) {
        String next = nextLogin;
        nextLogin = null;
        TapLoginResultCallback resultCallback = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if ("cancel".equals(next)) {
                resultCallback.onLoginCancel();
            } else if ("error".equals(next)) {
                resultCallback.onLoginError(new AccountGlobalError("sign-in failed for client " + clientId));
            } else {
                currentProfile = new Profile(account);
                resultCallback.onLoginSuccess(new AccessToken());
            }
        });
    }
}
