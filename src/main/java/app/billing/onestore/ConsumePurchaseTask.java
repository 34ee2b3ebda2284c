/*
 * Consumes one purchase on a worker thread and reports back through the handler. On success it
 * adds one to the shared ConsumeCounter's successCount and asks the counter whether every consume
 * has finished. On failure it passes the throwable to notifyError. The callback must be a
 * ConsumeCounter.
 */
package app.billing.onestore;

import android.os.Handler;

import app.billing.onestore.callback.ConsumeCounter;

public class ConsumePurchaseTask implements Runnable {

    public final BillingService helper;
    public final int apiVersion;
    public final PurchaseData purchase;
    public final Handler handler;
    public final BillingService.ConsumeCallback callback;

    public ConsumePurchaseTask(BillingService helper, int apiVersion, PurchaseData purchase, Handler handler, BillingService.ConsumeCallback callback) {
        this.helper = helper;
        this.apiVersion = apiVersion;
        this.purchase = purchase;
        this.handler = handler;
        this.callback = callback;
    }

    public void run() {
        try {
            helper.consumePurchase(apiVersion, purchase);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The cast and the increment run on the handler's thread; QueryPurchasesTask
                    // gives every task of one batch a handler for that same thread.
                    ConsumeCounter counter = (ConsumeCounter) callback;
                    counter.successCount++;
                    counter.notifyIfComplete();
                }
            });
        } catch (Throwable e) {
            helper.notifyError(this.handler, this.callback, e);
        }
    }
}
