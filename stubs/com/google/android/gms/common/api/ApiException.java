// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException: a failed
// Play services call, carrying its status code (e.g. 4 = sign-in required, 12501 = sign-in
// cancelled).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * Takes a bare status code; the Play services constructor takes a Status object.
     */
    public ApiException(int statusCode) {
        super(statusCode + ": " + describe(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    private static String describe(int statusCode) {
        switch (statusCode) {
            case 4:
                return "Sign in required";
            case 12501:
                return "Sign in cancelled";
            default:
                return "Error";
        }
    }
}
