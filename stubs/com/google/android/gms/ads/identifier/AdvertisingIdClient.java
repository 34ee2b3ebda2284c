// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient:
// the device's advertising id. Here the id is a random UUID made once per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {
    /**
     * A new id each process; the real advertising id stays the same across launches until the user
     * resets it.
     */
    private static final String AD_ID = UUID.randomUUID().toString();

    private AdvertisingIdClient() {
    }

    /** Blocking in the real library (not to be called on the main thread); immediate here. */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return new Info(AD_ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
