/*
 * Stand-in for the TapTap sign-in SDK's profile (sign-in service, not rebuilt): the ids of a named account.
 */
package com.taptap.sdk;

public class Profile {
    private final String account;

    Profile(String account) {
        this.account = account;
    }

    public String getOpenid() {
        return "openid_" + account;
    }

    public String getUnionid() {
        return "unionid_" + account;
    }
}
