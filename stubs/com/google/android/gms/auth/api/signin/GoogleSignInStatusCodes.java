// Stand-in for Google sign-in's GoogleSignInStatusCodes: the status codes of a failed sign-in
// (carried by ApiException).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    /** No account is signed in (a silent sign-in has nothing to return). */
    public static final int SIGN_IN_REQUIRED = 4;
    /** The user backed out of the sign-in. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
