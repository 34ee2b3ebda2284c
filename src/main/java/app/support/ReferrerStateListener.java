/*
 * Completes the Play install referrer connection opened by InstallReferrerFetcher. On a successful
 * setup it reads the referrer URL, the click time, the install-begin time and the instant flag
 * from the shared client. It packs them into JSON on the waiting request and sends that request to
 * the stored listener. Whatever the result code, it then ends the connection and clears the shared
 * client field.
 */
package app.support;

import app.billing.onestore.BillingUtils;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerStateListener;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestInstallReferrer;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferrerStateListener implements InstallReferrerStateListener {
    public final RequestInstallReferrer referrer;
    public final Request.OnRequestListener listener;

    public ReferrerStateListener(RequestInstallReferrer referrer, Request.OnRequestListener listener) {
        this.referrer = referrer;
        this.listener = listener;
    }

    @Override
    public void onInstallReferrerSetupFinished(final int responseCode) {
        // Only code 0 sends the request; codes 1 and 2 log their messages and any other code
        // passes silently, so in those cases no report goes out and the listener is never called.
        if (responseCode != 0) {
            if (responseCode != 1) {
                if (responseCode == 2) {
                    Exception exception = new Exception("API not available on the current Play Store app.");
                    exception.printStackTrace();
                }
            } else {
                Exception exception = new Exception("Connection couldn't be established.");
                exception.printStackTrace();
            }
        } else {
            long installBeginTimestampSeconds = 0;
            long referrerClickTimestampSeconds = 0;
            String url = null;
            boolean googlePlayInstantParam = false;
            // The four reads run in order, so a RemoteException keeps the values read before it
            // and leaves the rest at their defaults, and the request is still sent.
            try {
                url = BillingUtils.installReferrerClient.getInstallReferrer().getInstallReferrer();
                referrerClickTimestampSeconds = BillingUtils.installReferrerClient.getInstallReferrer().getReferrerClickTimestampSeconds();
                installBeginTimestampSeconds = BillingUtils.installReferrerClient.getInstallReferrer().getInstallBeginTimestampSeconds();
                googlePlayInstantParam = BillingUtils.installReferrerClient.getInstallReferrer().getGooglePlayInstantParam();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            JSONObject json = new JSONObject();
            try {
                // A null url removes the url key from the JSON rather than storing a null.
                json.put("url", url)
                        .put("clicktime", referrerClickTimestampSeconds)
                        .put("appInstalltime", installBeginTimestampSeconds)
                        .put("instantExperienceLaunched", googlePlayInstantParam);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            referrer.setReferrer(json);
            referrer.send(listener);
        }
        try {
            // The reads above need the open connection, so it is ended only after them.
            BillingUtils.installReferrerClient.endConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BillingUtils.installReferrerClient = null;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        BillingUtils.installReferrerClient = null;
    }
}
