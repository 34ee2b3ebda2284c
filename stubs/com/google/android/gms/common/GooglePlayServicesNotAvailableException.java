// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services is
// missing on the device. The stand-ins never throw it; it exists so the callers' catches compile.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
