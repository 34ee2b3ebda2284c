// Stand-in for Google Play services' com.google.android.gms.security.ProviderInstaller: it would
// install Play services' up-to-date security provider. Here the platform's own provider is kept,
// so the call only checks its argument.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class ProviderInstaller {
    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        if (context == null) {
            throw new NullPointerException("context");
        }
    }
}
