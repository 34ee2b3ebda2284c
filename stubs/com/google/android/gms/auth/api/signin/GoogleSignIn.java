// Stand-in for Google sign-in's GoogleSignIn: the entry point, and the reader of the sign-in
// activity's result.
//
// The stand-in signs in only the account that the sign-in result names. The sign-in Intent from
// GoogleSignInClient.getSignInIntent() has the action SIGN_IN_ACTION; whoever answers it (a test,
// or a host activity) hands back to onActivityResult an Intent with these extras:
//   "id"          (String) the Google account id; present = the user signed in
//   "email"       (String) the account's email, optional
//   "displayName" (String) the account's name, optional
//   "statusCode"  (int)    a failure status (e.g. 12501 = cancelled); when present and not 0,
//                          the sign-in failed with it, whatever the other extras say
// A result without "id" and without "statusCode" (or no Intent at all) counts as a cancel (12501).
// The signed-in account is remembered for silentSignIn() until signOut().
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.STUB_SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_STATUS_CODE = "statusCode";

    private static volatile GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // The context and options are ignored; the real client builds its sign-in request from the
        // options.
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return CompletedTask.failure(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        int statusCode = data.getIntExtra(EXTRA_STATUS_CODE, 0);
        if (statusCode != 0) {
            return CompletedTask.failure(new ApiException(statusCode));
        }
        String id = data.getStringExtra(EXTRA_ID);
        if (TextUtils.isEmpty(id)) {
            return CompletedTask.failure(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME));
        // Kept only in memory, so it is lost with the process; Google sign-in stores the last
        // account on the device.
        signedInAccount = account;
        return CompletedTask.success(account);
    }

    static GoogleSignInAccount getSignedInAccount() {
        return signedInAccount;
    }

    static void forgetSignedInAccount() {
        signedInAccount = null;
    }
}
