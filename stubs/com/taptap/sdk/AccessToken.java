/*
 * Stand-in for the TapTap sign-in SDK's access token (sign-in service, not rebuilt): a random token.
 */
package com.taptap.sdk;

import java.util.UUID;

public class AccessToken {
    private final String token = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return "AccessToken{" + token + "}";
    }
}
