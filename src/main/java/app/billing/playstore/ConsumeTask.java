/*
 * Meant to run on a worker thread, because GoogleBillingRequest.consume blocks. results line up by
 * index with purchases: each entry is a code-0 BillingError for a success or the thrown
 * exception's error. The helper's async flag is cleared before the listeners are posted. When the
 * helper is disposed, no listener is called.
 */
package app.billing.playstore;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumes each purchase in turn off the main thread, keeping one result per purchase, ends the
 * async step, then hands purchases and results to the listeners on the handler's thread.
 */
public class ConsumeTask implements Runnable {

    public final GoogleBillingRequest helper;
    public final List<Purchase> purchases;
    public final GoogleBillingRequest.ConsumeListener singleListener;
    public final Handler handler;
    public final GoogleBillingRequest.ConsumeListener listener;

    public ConsumeTask(GoogleBillingRequest helper, List<Purchase> purchases, GoogleBillingRequest.ConsumeListener singleListener,
                       Handler handler, GoogleBillingRequest.ConsumeListener listener) {
        this.helper = helper;
        this.purchases = purchases;
        this.singleListener = singleListener;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        final List<BillingError> results = new ArrayList<BillingError>();
        for (Purchase purchase : purchases) {
            try {
                helper.consume(purchase);
                // Adds one entry per purchase even on failure, so results.get(i) belongs to
                // purchases.get(i); a failure does not stop the later consumes.
                results.add(new BillingError(0, "Successful consume of sku " + purchase.sku));
            } catch (GoogleBillingException e) {
                results.add(e.error);
            }
        }
        // Cleared before posting, so a listener can start the next async step at once.
        helper.flagEndAsync();

        if (!helper.disposed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Both listeners receive the same two lists, and either listener may be null.
                    if (singleListener != null) {
                        singleListener.onConsumeFinished(purchases, results);
                    }
                    if (listener != null) {
                        listener.onConsumeFinished(purchases, results);
                    }
                }
            });
        }
    }
}
