// Stand-in for Google sign-in's GoogleSignInClient: starts, repeats and ends a Google sign-in.
// The account comes only from a sign-in result (see GoogleSignIn for the result's extras).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** The account remembered from the last sign-in, or ApiException(4) when there is none. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccount();
        if (account == null) {
            return CompletedTask.failure(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED));
        }
        return CompletedTask.success(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.forgetSignedInAccount();
        return CompletedTask.success(null);
    }

    /** The Intent to start for result; its answer is read by GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.SIGN_IN_ACTION);
    }
}
