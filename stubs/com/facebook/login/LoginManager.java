// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: Facebook login and logout.
//
// logInWithReadPermissions starts, from the given fragment, an activity for result with the
// action LOGIN_ACTION and request code 64206 (the extra "permissions" lists the permissions asked).
// Whoever answers it (a test, or a host activity) hands back to onActivityResult, which goes
// through CallbackManager.onActivityResult(64206, resultCode, data), a result whose Intent names
// the account with these extras:
//   "id"    (String) the Facebook user id; with RESULT_OK, the user signed in
//   "email" (String) the user's email, optional (what Graph /me answers)
//   "error" (String) a login error message; when present, the login failed with it
// RESULT_CANCELED without "error" is a cancel (FacebookCallback.onCancel). RESULT_OK without "id"
// is an error. A successful login becomes AccessToken.getCurrentAccessToken() until logOut().
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String LOGIN_ACTION = "com.facebook.login.STUB_LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * A CallbackManager not made by CallbackManager.Factory fails the cast with ClassCastException
     * here; the Facebook SDK throws FacebookException instead.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.ResultHandler() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        deliverResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Only the current token is cleared here; the Facebook SDK's logOut also clears the
        // current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private static void deliverResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(id)) {
            AccessToken token = new AccessToken(id, data.getStringExtra(EXTRA_EMAIL));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onError(new FacebookException("The login result names no account"));
        }
    }
}
