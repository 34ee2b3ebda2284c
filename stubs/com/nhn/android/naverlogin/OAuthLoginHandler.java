// Stand-in for the Naver login SDK's com.nhn.android.naverlogin.OAuthLoginHandler: told, on the
// main looper, whether the login started by OAuthLogin.startOauthLoginActivity succeeded.
package com.nhn.android.naverlogin;

/**
 * Not an android.os.Handler, unlike Naver's.
 */
public abstract class OAuthLoginHandler {
    public OAuthLoginHandler() {
    }

    public abstract void run(boolean success);
}
