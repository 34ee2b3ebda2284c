// Stand-in for the Facebook SDK's com.facebook.AccessToken: the token of a Facebook login.
// The current token is set only by a login result (see login.LoginManager) and cleared by
// LoginManager.logOut(). Besides the user id it keeps the email the login result named, so that
// the Graph stand-in can answer /me for it.
package com.facebook;

import java.util.UUID;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final String email;

    /**
     * Unlike the Facebook SDK's constructor, which is handed the server's token string, this one
     * makes a random token.
     */
    public AccessToken(String userId, String email) {
        this.token = UUID.randomUUID().toString();
        this.userId = userId;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** Made by a login of this process; it does not expire. */
    public boolean isExpired() {
        return false;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    String getEmail() {
        return email;
    }
}
