/*
 * Stand-in for the ad mediation SDK's rewarded video (an ad service, not rebuilt). Its events arrive later on
 * the main looper. A load caches the ad, or fails once with nextLoadError. A show runs show, complete, reward
 * and close, or once as nextShow says: "closeEarly", "showFail", "videoError", or "click" (two clicks in a
 * full view). Each show reports the ecpm in "ecpm".
 */
package com.bytedance.msdk.api.v2.ad.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.GMAdEcpmInfo;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;

public class GMRewardAd {
    public static AdError nextLoadError;
    public static String nextShow;
    public static String ecpm = "120";

    private final String adUnitId;
    private GMRewardedAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public GMRewardAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRewardAdListener(GMRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * The slot is ignored in this stub, so its muted, orientation and user id settings change
     * nothing; the real SDK uses them for the ad request.
     */
    public void loadAd(GMAdSlotRewardVideo adSlot, GMRewardedAdLoadCallback callback) {
        AdError error = nextLoadError;
        nextLoadError = null;
        later(() -> {
            if (error != null) {
                callback.onRewardVideoLoadFail(error);
            } else {
                ready = true;
                callback.onRewardVideoAdLoad();
                callback.onRewardVideoCached();
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public GMAdEcpmInfo getShowEcpm() {
        return new GMAdEcpmInfo("stand-in:" + adUnitId, ecpm);
    }

    /**
     * Nothing is put on screen and onSkippedVideo is never called in this stub; the real SDK plays
     * the video full-screen over the given activity.
     */
    public void showRewardAd(Activity activity) {
        String show = nextShow == null ? "" : nextShow;
        nextShow = null;
        ready = false;
        later(() -> {
            if (show.equals("showFail")) {
                listener.onRewardedAdShowFail(new AdError(4001, "show failed"));
                return;
            }
            listener.onRewardedAdShow();
            if (show.equals("videoError")) {
                listener.onVideoError();
                return;
            }
            if (show.equals("click")) {
                listener.onRewardClick();
                listener.onRewardClick();
            }
            if (!show.equals("closeEarly")) {
                listener.onVideoComplete();
                listener.onRewardVerify(new RewardItem());
            }
            listener.onRewardedAdClosed();
        });
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }

    private void later(Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) {
                event.run();
            }
        });
    }
}
