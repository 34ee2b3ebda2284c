/*
 * Reports install attribution once a referrer string arrives through the callback. It builds a
 * request from the referrer and the installer package name. For store code 1 it first reads the
 * details from the Play install referrer client through ReferrerStateListener; for any other code
 * it sends the request at once. InstallIdSaver handles the reply in both cases.
 */
package app.support;

import app.billing.onestore.BillingUtils;

import android.content.Context;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.vo.RequestInstallReferrer;

public class InstallReferrerFetcher implements AdIdProvider.AdCallback {

    @Override
    public void onResult(final String referrer) {
        if (referrer != null) {
            final Context context = PangApplication.getApplication();
            if (context != null) {
                String packageName = context.getPackageName();
                String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                if (TextUtils.isEmpty(installer)) {
                    installer = "UNKNOWN_INSTALLER";
                }

                final InstallIdSaver listener = new InstallIdSaver();
                RequestInstallReferrer request = new RequestInstallReferrer(referrer, installer);

                int storeCode = BillingUtils.getStoreCode(packageName);
                if (storeCode == 1) {
                    // The shared flag is set before connecting, so a later call finds it set and
                    // opens no second client; ReferrerStateListener clears the client field when
                    // it is done.
                    if (!BillingUtils.installReferrerHandled && BillingUtils.installReferrerClient == null) {
                        BillingUtils.installReferrerHandled = true;
                        BillingUtils.installReferrerClient = InstallReferrerClient.newBuilder(PangApplication.getApplication()).build();
                        BillingUtils.installReferrerClient.startConnection(new ReferrerStateListener(request, listener));
                    }
                } else {
                    request.send(listener);
                }
            }
        }
    }

}
