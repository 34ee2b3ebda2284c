// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: SDK set-up. It keeps the application
// id and whether sdkInitialize was called, in public static fields a test may read or reset.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static volatile boolean initialized;
    public static volatile String applicationId;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setApplicationId(String appId) {
        applicationId = appId;
    }

    /** Fails, as the real SDK does, when no application id was set. */
    public static void sdkInitialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        // Only setApplicationId counts here; the Facebook SDK also reads the id from the app
        // manifest.
        if (applicationId == null || applicationId.isEmpty()) {
            throw new FacebookException("A valid Facebook app id must be set");
        }
        initialized = true;
    }
}
