// Stand-in for the Play Install Referrer library's InstallReferrerStateListener: told how
// InstallReferrerClient.startConnection went (0 = OK, 1 = service unavailable, 2 = feature not
// supported) and when the connection drops.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
