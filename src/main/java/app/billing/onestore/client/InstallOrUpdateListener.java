/*
 * Click handler for the prompt shown when the ONE store service app is missing or outdated. It
 * keeps the activity only to start other activities from it.
 */
package app.billing.onestore.client;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.billing.onestore.LogTags;

import com.dranoto.sdk.billing.onestore.OneStoreActivity;

/**
 * Positive button of the install/update prompt: opens the ONE store service app's page in the ONE
 * store app, or the ONE store download page in a browser when the ONE store app is absent.
 */
public final class InstallOrUpdateListener implements DialogInterface.OnClickListener {
    public final OneStoreActivity activity;

    public InstallOrUpdateListener(OneStoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The onestore scheme resolves only when an app registered for it is installed;
            // otherwise ActivityNotFoundException is thrown.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("onestore://common/product/OA00018282")));
        } catch (ActivityNotFoundException e) {
            try {
                // Fallback web page. If nothing handles it either, the failure is only logged and
                // the click does nothing more.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.onestore.co.kr/mobilepoc/etc/downloadGuide.omp")));
            } catch (ActivityNotFoundException noBrowser) {
                Log.e(LogTags.TAG, "no activity to install or update the ONE store service", noBrowser);
            }
        }
    }
}
