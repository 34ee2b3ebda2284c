/*
 * Fetches owned purchases off the main thread and handles them on the handler's thread. The
 * callback must be a QueryPurchasesListener. When callType is 0, every purchase's original JSON is
 * collected and encrypted with the user token, then delivered through onQueryResult, and the
 * activity is closed. Otherwise the task keeps only purchases whose orderId the activity's
 * consumable maps to the same productId. It starts one ConsumePurchaseTask per kept purchase, each
 * on its own single-thread executor and all sharing one ConsumeCounter. When none match, it
 * reports error 12.
 */
package app.billing.onestore;

import android.os.Handler;
import android.util.Log;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.onestore.OneStoreActivity;
import com.dranoto.sdk.util.DranoToSdkCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.billing.onestore.callback.ConsumeCounter;
import app.billing.onestore.callback.QueryPurchasesListener;
import app.billing.onestore2.PayloadEncryptor;

public class QueryPurchasesTask implements Runnable {

    public final BillingService helper;
    public final int apiVersion;
    public final String productType;
    public final Handler handler;
    public final BillingService.QueryPurchasesCallback callback;

    public QueryPurchasesTask(BillingService helper, int apiVersion, String productType, Handler handler, BillingService.QueryPurchasesCallback callback) {
        this.helper = helper;
        this.apiVersion = apiVersion;
        this.productType = productType;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            List<PurchaseData> purchases = helper.queryPurchases(apiVersion, productType);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    QueryPurchasesListener listener = (QueryPurchasesListener) callback;
                    // callType 0 is a plain purchase query: every returned purchase goes to the
                    // billing callback as JSON and the activity finishes.
                    if (listener.activity.callType == 0) {
                        purchases.toString();
                        Log.d("OneStoreActivity", "queryPurchasesAsync onSuccess");
                        String result;
                        // With no purchases the result is null rather than an empty array.
                        if (purchases.size() > 0) {
                            JSONArray array = new JSONArray();
                            try {
                                for (PurchaseData purchase : purchases) {
                                    array.put(new JSONObject(purchase.originalJson));
                                }
                                // If a stored JSON text fails to parse or encryption fails, error
                                // 20 is reported and the method returns without closing the
                                // activity.
                                result = PayloadEncryptor.encryptReceiptRequest("onestore", array,
                                        DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken);
                            } catch (Exception e) {
                                e.printStackTrace();
                                listener.activity.handleErrorCode(20);
                                return;
                            }
                            Log.d("OneStoreActivity", "onQueryInventoryFinished");
                        } else {
                            result = null;
                        }
                        listener.activity.getPurchaseManager().onQueryResult(new BillingCallback.QueryResult(result));
                        listener.activity.finish();
                        return;
                    }

                    // keep only purchases whose order maps to the same product
                    ArrayList<PurchaseData> matchedPurchases = new ArrayList<>();
                    for (PurchaseData purchase : purchases) {
                        String orderId = purchase.orderId;
                        if (orderId == null) {
                            continue;
                        }
                        // Example: a purchase with orderId "A" and productId "p1" is kept only if
                        // the consumable maps "A" to "p1". A mapping to "p2", or no mapping, skips
                        // it.
                        String productId = listener.activity.consumable.getProductId(orderId);
                        if (productId == null || !productId.equals(purchase.productId)) {
                            continue;
                        }
                        matchedPurchases.add(purchase);
                    }
                    if (matchedPurchases.size() != 0) {
                        OneStoreActivity activity = listener.activity;
                        // The counter learns the batch size before any consume starts, so
                        // notifyIfComplete can tell when the last consume has reported.
                        ConsumeCounter counter = new ConsumeCounter(activity, matchedPurchases.size());
                        for (PurchaseData purchase : matchedPurchases) {
                            BillingService service = activity.client;
                            // A Handler created with no arguments binds to the current thread's
                            // looper, which is the thread running this posted runnable. Every
                            // consume in the batch therefore updates the counter on that one
                            // thread.
                            Handler consumeHandler = new Handler();
                            // Consumes use API version 5 whatever apiVersion the query used. Each
                            // purchase gets a new single-thread executor.
                            Executors.newSingleThreadExecutor().execute(new ConsumePurchaseTask(service, 5, purchase, consumeHandler, counter));
                        }
                        return;
                    }
                    // Error 12 covers both an empty purchase list and a list with no matching
                    // order.
                    listener.activity.handleErrorCode(12);
                }
            });
        } catch (Throwable e) {
            helper.notifyError(this.handler, this.callback, e);
        }
    }
}
