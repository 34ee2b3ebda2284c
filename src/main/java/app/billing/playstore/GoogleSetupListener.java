package app.billing.playstore;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.playstore.GooglePurchaseActivity;

import java.util.List;

/**
 * Holds the activity for the consume thread's result: the number of purchases consumed goes to
 * the consume callback, then the activity closes.
 */
public class GoogleSetupListener implements GoogleBillingRequest.ConsumeListener {
    public final GooglePurchaseActivity activity;

    public GoogleSetupListener(GooglePurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsumeFinished(List<Purchase> purchases, List<BillingError> results) {
        int successCount = 0;
        for (BillingError result : results) {
            if (!result.isFailure()) {
                successCount++;
            }
        }
        BillingCallback<BillingCallback.ConsumeResult> callback = activity.getBillingManager().consumeCallback;
        if (callback != null) {
            callback.onResult(new BillingCallback.ConsumeResult(successCount));
        }
        // The activity finishes even when no consume callback is registered.
        activity.finish();
    }
}
