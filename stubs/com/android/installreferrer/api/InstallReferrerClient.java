// Stand-in for the Play Install Referrer library's InstallReferrerClient: asks the Play Store how
// the app was installed. Here every install is organic: startConnection answers
// onInstallReferrerSetupFinished(0) on the main looper, and getInstallReferrer() then gives the
// referrer "utm_source=google-play&utm_medium=organic", click time 0, the install-begin time taken
// from the package's firstInstallTime (in seconds; 0 when the package is not found) and instant
// false. Before the connection is set up or after endConnection(), getInstallReferrer() throws
// IllegalStateException, as the real client does.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    public static final String ORGANIC_REFERRER = "utm_source=google-play&utm_medium=organic";

    private final Context context;
    private volatile boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            return new InstallReferrerClient(context);
        }
    }

    /**
     * The listener always gets 0 and never onInstallReferrerServiceDisconnected, unlike the real
     * client, which can report a failed setup or a dropped service.
     */
    public void startConnection(final InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onInstallReferrerSetupFinished(0);
            }
        });
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        long installBeginSeconds = 0;
        try {
            installBeginSeconds = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            // Left at 0.
        }
        return new ReferrerDetails(ORGANIC_REFERRER, 0, installBeginSeconds, false);
    }

    public void endConnection() {
        connected = false;
    }
}
