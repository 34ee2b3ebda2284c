/*
 * Handles the server reply to a purchase request for one product. On success it stores the
 * returned billing token on the activity and starts the store purchase flow on a one-off
 * background thread, with a Handler that posts results back to the calling thread. The flow
 * receives the product's id, title and type and the activity's payload JSON. When the server
 * reports failure the activity gets error 1001, and when the request itself fails it gets 1002,
 * each with the result code and message joined by a colon.
 */
package app.billing.onestore.callback;

import app.billing.onestore.BillingService;
import app.billing.onestore.ProductDetail;
import app.billing.onestore.PurchaseFlowTask;

import android.os.Handler;

import com.dranoto.sdk.billing.onestore.ErrorListener;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 상품 구매 요청 결과
 */
public class PurchaseRequestListener implements Request.OnRequestListener {
    public final ErrorListener activityTask;
    public final ProductDetail purchaseInfo;

    public PurchaseRequestListener(ErrorListener task, ProductDetail purchase) {
        this.activityTask = task;
        this.purchaseInfo = purchase;
    }

    @Override
    public void onSuccess(Request request) {
        // Assumes the request object is also the response payload; any other type throws
        // ClassCastException here.
        BillingPayload billingPayload = (BillingPayload) request;

        if (billingPayload.success) {
            // The token is kept on the activity before the flow starts, so later steps of the
            // purchase can read it.
            activityTask.activity.purchasePayload = billingPayload.getData().getBillingToken();
            BillingService billingService = activityTask.activity.client;
            String productId = purchaseInfo.productId;
            String productName = purchaseInfo.title;
            String productType = purchaseInfo.type;
            String extraData = activityTask.activity.payloadJson.toString();
            BillingService.PurchaseFlowCallback flowCallback = activityTask.callback;
            // Without a flow callback nothing further happens: the token is stored but no purchase
            // flow starts.
            if (flowCallback != null) {
                // new Handler() binds to the calling thread's Looper, so onSuccess must run on a
                // thread that has one, such as the main thread.
                Handler handler = new Handler();

                // A new single-thread executor per reply keeps the flow off the calling thread.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new PurchaseFlowTask(
                        billingService,
                        5,
                        activityTask.activity,
                        1001,
                        productId,
                        productName,
                        productType,
                        extraData,
                        "",
                        false,
                        flowCallback,
                        handler
                ));
                // The worker ends once the flow has run.
                executorService.shutdown();
            }
        } else {
            // For a result of 42 and a message of "denied", the activity receives 1001 with
            // "42:denied".
            String errorMessage = billingPayload.result + ":" + billingPayload.message;
            activityTask.activity.onError(1001, errorMessage);
        }
    }

    @Override
    public void onError(Request request) {
        BillingPayload billingPayload = (BillingPayload) request;

        // Request-level failures use code 1002 and the same "result:message" format as
        // server-reported failures.
        String errorMessage = billingPayload.result + ":" + billingPayload.message;
        activityTask.activity.onError(1002, errorMessage);
    }
}
