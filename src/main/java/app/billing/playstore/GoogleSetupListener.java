package app.billing.playstore;

import com.dranoto.sdk.billing.playstore.GooglePurchaseActivity;

/**
 * Holds the activity for setup callbacks. It is also the listener passed to the consume thread.
 */
public class GoogleSetupListener implements GoogleBillingRequest.SetupListener {
    public final GooglePurchaseActivity activity;

    public GoogleSetupListener(GooglePurchaseActivity activity) {
        this.activity = activity;
    }

}
