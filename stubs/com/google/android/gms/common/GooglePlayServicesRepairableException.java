// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services needs
// an update or repair. The stand-ins never throw it; it exists so the callers' catches compile.
package com.google.android.gms.common;

/**
 * Lacks the recovery Intent that the Play services class offers.
 */
public class GooglePlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
