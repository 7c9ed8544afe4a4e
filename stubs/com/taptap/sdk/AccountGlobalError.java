/*
 * Stand-in for the TapTap sign-in SDK's error (sign-in service, not rebuilt).
 */
package com.taptap.sdk;

import com.eclipsesource.json.JsonObject;

public class AccountGlobalError {
    private final String message;

    AccountGlobalError(String message) {
        this.message = message;
    }

    public String toJsonString() {
        return new JsonObject().add("error", message).toString();
    }
}
