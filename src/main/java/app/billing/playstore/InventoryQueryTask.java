/*
 * Runs the inventory query on a worker thread, closes the helper's async step on both success and
 * failure, and posts the status and inventory to the listener through the handler. Fields are set
 * once by the constructor and read only by run.
 */
package app.billing.playstore;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Reads the inventory off the main thread, ends the async step, then hands the result to the
 * listener on the handler's thread. Nothing is delivered once the helper is disposed.
 */
public class InventoryQueryTask implements Runnable {

    public final GoogleBillingRequest helper;
    public final boolean querySkuDetails;
    public final ArrayList<String> moreSkus;
    public final GoogleBillingRequest.InventoryListener listener;
    public final Handler handler;

    public InventoryQueryTask(GoogleBillingRequest helper, boolean querySkuDetails, ArrayList<String> moreSkus,
                              GoogleBillingRequest.InventoryListener listener, Handler handler) {
        this.helper = helper;
        this.querySkuDetails = querySkuDetails;
        this.moreSkus = moreSkus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Status reported when the query returns normally; code 0 with this message is what the
        // listener sees on success.
        BillingError result = new BillingError(0, "Inventory refresh successful.");
        InventoryResult inventory = null;
        try {
            inventory = helper.queryInventory(querySkuDetails, moreSkus);
        } catch (GoogleBillingException e) {
            // On failure the inventory stays null, so the listener gets the exception's error
            // together with a null inventory.
            result = e.error;
        }
        helper.flagEndAsync();

        final BillingError finalResult = result;
        final InventoryResult finalInventory = inventory;
        // Disposal is checked once, here; the posted runnable does not check it again.
        if (!helper.disposed && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInventoryLoaded(finalResult, finalInventory);
                }
            });
        }
    }
}
