/*
 * Stand-in for the ad mediation SDK's option helper (an ad service, not rebuilt).
 */
package com.bytedance.msdk.api.v2.slot;

public class GMAdOptionUtil {
    public static GDTOption getGMAdSlotGDTOption() {
        return new GDTOption();
    }

    /** The options of one ad network, given to a slot. */
    public static class GDTOption {
        public GDTOption build() {
            return this;
        }
    }
}
