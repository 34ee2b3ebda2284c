/*
 * Runs the billing-support check off the main thread, then starts the follow-up query the activity
 * asked for on the handler's thread. That query is either owned purchases, one product's details,
 * or a list of products' details, and the activity's callType picks the branch. Each branch
 * launches another single-thread executor task with a fresh Handler, so its result also returns to
 * this handler's thread. Any failure in the support check, including unchecked errors, goes to
 * billing.notifyError instead of the follow-up step.
 */
package app.billing.onestore;

import android.os.Handler;
import android.util.Log;

import app.billing.onestore.callback.QueryPurchasesListener;

import com.dranoto.sdk.billing.onestore.OneStoreActivity;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class CheckSupportTask implements Runnable {
    public final BillingService billing;
    public final int apiVersion;

    public final Handler handler;
    public final BillingService.BillingSupportedCallback callback;

    public CheckSupportTask(BillingService billing, int apiVersion, Handler handler, BillingService.BillingSupportedCallback callback) {
        this.billing = billing;
        this.apiVersion = apiVersion;

        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Blocks on the service call; if it throws, nothing is posted and the catch below
            // reports the error.
            this.billing.checkBillingSupported(this.apiVersion);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback must be a OneStoreActivity.BillingSupportCallback; otherwise
                    // this cast throws on the handler's thread, outside the try below.
                    OneStoreActivity.BillingSupportCallback supportCallback =
                            (OneStoreActivity.BillingSupportCallback) CheckSupportTask.this.callback;
                    Log.d("OneStoreActivity", "isBillingSupportedAsync onSuccess");
                    // 0 and 2 query purchases, 1 and 3 query product details
                    switch(supportCallback.activity.callType) {
                        case 0:
                        case 2:
                            QueryPurchasesListener purchasesListener = new QueryPurchasesListener(supportCallback.activity);
                            BillingService client = supportCallback.activity.client;
                            Handler purchasesHandler = new Handler();
                            Executors.newSingleThreadExecutor().execute(new QueryPurchasesTask(client, 5, "inapp", purchasesHandler, purchasesListener));
                            break;
                        case 1:
                            // For callType 1 the request carries one id, e.g. productId "gem_100"
                            // becomes the list ["gem_100"].
                            ArrayList productIds = new ArrayList();
                            productIds.add(supportCallback.activity.productId);
                            BillingService singleClient = supportCallback.activity.client;
                            BillingService.QueryProductDetailsCallback singleCallback = supportCallback.detailsCallback;
                            Handler singleHandler = new Handler();
                            Executors.newSingleThreadExecutor().execute(new QueryProductDetailsTask(singleClient, 5, productIds, "inapp", singleHandler, singleCallback));
                            break;
                        case 3:
                            BillingService listClient = supportCallback.activity.client;
                            ArrayList productList = supportCallback.activity.productList;
                            BillingService.QueryProductDetailsCallback listCallback = supportCallback.detailsCallback;
                            Handler listHandler = new Handler();
                            Executors.newSingleThreadExecutor().execute(new QueryProductDetailsTask(listClient, 5, productList, "inapp", listHandler, listCallback));
                    }

                }
            });
        } catch (Throwable error) {
            // Catches Throwable, so runtime exceptions and Errors from the check are reported
            // rather than ending the executor task silently.
            this.billing.notifyError(this.handler, this.callback, error);
        }
    }
}
