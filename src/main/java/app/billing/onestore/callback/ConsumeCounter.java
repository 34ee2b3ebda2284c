/*
 * Tracks how many of a batch of consume requests have ended, counting each need-update, error,
 * security-violation or service-unavailable callback as finished. After each callback it checks
 * whether the tally has reached the expected size. When it has, it reports the success count to
 * the billing manager's stored consume callback and closes the activity.
 */
package app.billing.onestore.callback;

import app.billing.onestore.BillingService;
import app.billing.onestore.IapErrorCode;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.onestore.OneStoreActivity;

public class ConsumeCounter implements BillingService.ConsumeCallback {
    public final OneStoreActivity activity;
    public final int expectedCount;
    /**
     * Added to finishedCount to decide completion; the reported result carries only this value.
     */
    public int successCount;
    public int finishedCount;

    public ConsumeCounter(OneStoreActivity activity, int expectedCount) {
        this.activity = activity;
        this.expectedCount = expectedCount;
        this.successCount = 0;
        this.finishedCount = 0;
    }

    @Override
    public void onNeedUpdate() {
        finishedCount++;
        notifyIfComplete();
    }

    @Override
    public void onError(IapErrorCode result) {
        finishedCount++;
        notifyIfComplete();
    }

    @Override
    public void onSecurityViolation() {
        finishedCount++;
        notifyIfComplete();
    }

    @Override
    public void onServiceUnavailable() {
        finishedCount++;
        notifyIfComplete();
    }

    public final void notifyIfComplete() {
        // Equality, not greater-or-equal, so the report fires once, on exactly the
        // expectedCount-th outcome; with expectedCount 3, the third callback triggers it and a
        // fourth would not.
        if (successCount + finishedCount == expectedCount) {
            OneStoreBillingManager manager = activity.getPurchaseManager();
            BillingCallback.ConsumeResult result = new BillingCallback.ConsumeResult(successCount);
            BillingCallback<BillingCallback.ConsumeResult> callback = manager.consumeCallback;
            if (callback != null) {
                callback.onResult(result);
            }
            activity.finish();
        }
    }
}
