// Stand-in for the Naver login SDK's com.nhn.android.naverlogin.OAuthLogin: Naver login ("Naver
// ID login") and its profile API.
//
// startOauthLoginActivity only records the pending login and its handler; no screen is shown.
// The login is finished by the one test/host hook:
//   finishPendingLogin(id, email): with a non-empty id, the user signed in as that account: a new
//   access token is stored and the pending handler gets run(true); with a null or empty id, the
//   user cancelled: the handler gets run(false). Either way on the main looper. Returns false when
//   no login is pending.
// The signed-in account is then what getState (OK), getAccessToken and requestApi answer, until
// logout or logoutAndDeleteToken. requestApi serves only the profile address PROFILE_URL:
// for the current token {"resultcode":"00","message":"success","response":{"id":..,"email":..}},
// for any other token {"resultcode":"024","message":"Authentication failed"}.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nhn.android.naverlogin.data.OAuthLoginState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class OAuthLogin {
    public static final String PROFILE_URL = "https://openapi.naver.com/v1/nid/me";

    private static final OAuthLogin INSTANCE = new OAuthLogin();

    private String clientId;
    private OAuthLoginHandler pendingHandler;
    private String accessToken;
    private String userId;
    private String email;

    private OAuthLogin() {
    }

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
        // clientSecret and clientName are ignored here, while the Naver login SDK uses the secret
        // to get tokens.
        this.clientId = clientId;
    }

    public synchronized OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        return accessToken == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    public synchronized void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        pendingHandler = handler;
    }

    /** The test/host hook that finishes the pending login; see the top of this file. */
    public boolean finishPendingLogin(String id, String email) {
        final OAuthLoginHandler handler;
        final boolean success = !TextUtils.isEmpty(id);
        synchronized (this) {
            handler = pendingHandler;
            if (handler == null) {
                return false;
            }
            pendingHandler = null;
            if (success) {
                // A UUID that never expires, whereas Naver's access tokens expire and are renewed
                // with a refresh token.
                accessToken = UUID.randomUUID().toString();
                userId = id;
                this.email = email;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
        return true;
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    /** Blocking in the real SDK (run it off the main thread); immediate here. */
    public String requestApi(Context context, String token, String url) {
        try {
            synchronized (this) {
                // Only PROFILE_URL is served here; the real requestApi calls any Naver API address
                // with the token.
                if (!PROFILE_URL.equals(url)) {
                    return new JSONObject().put("resultcode", "404").put("message", "Not Found").toString();
                }
                if (token == null || !token.equals(accessToken)) {
                    return new JSONObject().put("resultcode", "024").put("message", "Authentication failed").toString();
                }
                JSONObject response = new JSONObject().put("id", userId).put("email", email);
                return new JSONObject().put("resultcode", "00").put("message", "success")
                        .put("response", response).toString();
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /** Forgets the signed-in account on this device. */
    public synchronized void logout(Context context) {
        forgetAccount();
    }

    /** Forgets the signed-in account and revokes its token, which requestApi then refuses. */
    public synchronized boolean logoutAndDeleteToken(Context context) {
        forgetAccount();
        // Always true, whereas the real call asks Naver's server to revoke the token and returns
        // false when that fails.
        return true;
    }

    private void forgetAccount() {
        accessToken = null;
        userId = null;
        email = null;
    }
}
