/*
 * Stand-in for the ad mediation SDK's rewarded video slot (an ad service, not rebuilt): keeps what it is given.
 */
package com.bytedance.msdk.api.v2.slot;

/**
 * Each setter writes into one slot object, and build() returns that same object every time it is
 * called.
 */
public class GMAdSlotRewardVideo {
    public boolean muted;
    public boolean useSurfaceView;
    public String userId;
    public int orientation;
    public GMAdOptionUtil.GDTOption gdtOption;

    public static class Builder {
        private final GMAdSlotRewardVideo slot = new GMAdSlotRewardVideo();

        public Builder setMuted(boolean muted) {
            slot.muted = muted;
            return this;
        }

        public Builder setGMAdSlotGDTOption(GMAdOptionUtil.GDTOption option) {
            slot.gdtOption = option;
            return this;
        }

        public Builder setUserID(String userId) {
            slot.userId = userId;
            return this;
        }

        public Builder setUseSurfaceView(boolean useSurfaceView) {
            slot.useSurfaceView = useSurfaceView;
            return this;
        }

        public Builder setOrientation(int orientation) {
            slot.orientation = orientation;
            return this;
        }

        public GMAdSlotRewardVideo build() {
            return slot;
        }
    }
}
