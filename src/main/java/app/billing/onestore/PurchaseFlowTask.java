/*
 * Carries every argument of launchPurchaseFlow so that the call can run on another thread. Any
 * throwable, including an argument error, is passed to notifyError on the handler. A successful
 * launch sends no callback from here; launchPurchaseFlow keeps the callback so that it can receive
 * the later purchase result.
 */
package app.billing.onestore;

import android.app.Activity;
import android.os.Handler;

public class PurchaseFlowTask implements Runnable {

    public final BillingService helper;
    public final int apiVersion;
    public final Activity activity;
    public final int requestCode;
    public final String productId;
    public final String productName;
    public final String productType;
    public final String developerPayload;
    public final String gameUserId;
    public final boolean promotionApplicable;
    public final BillingService.PurchaseFlowCallback callback;
    public final Handler handler;

    public PurchaseFlowTask(BillingService helper, int apiVersion, Activity activity,
                     int requestCode, String productId,
                     String productName, String productType,
                     String developerPayload, String gameUserId,
                     boolean promotionApplicable,
                     BillingService.PurchaseFlowCallback callback, Handler handler) {
        this.helper = helper;
        this.apiVersion = apiVersion;
        this.activity = activity;
        this.requestCode = requestCode;
        this.productId = productId;
        this.productName = productName;
        this.productType = productType;
        this.developerPayload = developerPayload;
        this.gameUserId = gameUserId;
        this.promotionApplicable = promotionApplicable;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // Runs the launch on the calling thread, even though the purchase activity itself is
            // started from here.
            helper.launchPurchaseFlow(apiVersion, activity, requestCode, productId, productName, productType, developerPayload, gameUserId, promotionApplicable, callback);
        } catch (Throwable throwable) {
            helper.notifyError(this.handler, this.callback, throwable);
        }
    }
}
