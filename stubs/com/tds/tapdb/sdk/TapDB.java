/*
 * Stand-in for TapDB analytics (an outside service, not rebuilt): keeps what it is told.
 */
package com.tds.tapdb.sdk;

import android.content.Context;

public class TapDB {
    public static String clientId;
    public static String channel;
    public static String user;

    /**
     * Context, gameVersion and isCN are ignored; the real TapDB sends analytics events.
     */
    public static void init(Context context, String clientId, String channel, String gameVersion, boolean isCN) {
        TapDB.clientId = clientId;
        TapDB.channel = channel;
    }

    public static void setUser(String userId) {
        user = userId;
    }
}
