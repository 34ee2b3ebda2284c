/*
 * Starts each store operation by saving the caller's callback and opening OneStoreActivity with a
 * process code: 0 queries consumables, 1 purchases, 2 consumes and 3 loads products. The on*Result
 * methods forward what the activity reports to the matching saved callback, while consume outcomes
 * reach consumeCallback through ConsumeCounter. Each kind keeps one callback field. A second
 * request of the same kind before the first answers replaces the callback, so only the newer
 * caller hears the result.
 */
package app.billing.onestore.callback;

import android.app.Activity;

import app.initial.BaseActivity;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.onestore.OneStoreActivity;

import java.util.ArrayList;

public final class OneStoreBillingManager extends PurchaseManager {
    /**
     * Public so the activity side can read them; a null field means no result is delivered for
     * that kind.
     */
    public BillingCallback<BillingCallback.ProductsResult> productsCallback;
    public BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
    public BillingCallback<BillingCallback.QueryResult> queryCallback;
    public BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

    @Override
    public void requestProducts(Activity activity, ArrayList<String> productIds,
                                BillingCallback<BillingCallback.ProductsResult> callback) {
        productsCallback = callback;
        // The product id list travels in the intent so the activity can run the query itself, in
        // its own lifecycle.
        activity.startActivity(BaseActivity.createIntent(activity).setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process", 3)
                .putExtra("extra_product_list", productIds));
    }

    /**
     * 원스토어 결제 요청
     *
     * @param productId 상품 ID
     */
    @Override
    public void purchase(Activity activity, String productId,
                         String payload, String channel,
                         BillingCallback<BillingCallback.PurchaseResult> callback) {
        super.purchase(activity, productId, payload, channel, callback);
        // Stored before the activity starts, so it is set by the time onPurchaseResult can run.
        purchaseCallback = callback;
        // Process code 1 is purchase.
        activity.startActivity(BaseActivity.createIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process",
                        1)
                .putExtra("extra_product_id",
                        productId)
                .putExtra("extra_payload",
                        payload)
                .putExtra("extra_channel",
                        channel));
    }

    @Override
    public void queryConsumable(Activity activity,
                                BillingCallback<BillingCallback.QueryResult> callback) {
        super.queryConsumable(activity, callback);
        // Process code 0 carries no extras; the activity queries every consumable purchase.
        queryCallback = callback;
        activity.startActivity(BaseActivity.createIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process",
                        0));
    }

    @Override
    public void consume(Activity activity, String productId,
                        String orderId,
                        BillingCallback<BillingCallback.ConsumeResult> callback) {
        // Runs the superclass bookkeeping for the id-pair form before handing off to the receipt
        // form.
        super.consume(activity, productId, orderId, callback);
        // Wraps both ids into a ConsumableReceipt and delegates to the overload below,
        // which starts the activity.
        consume(activity, new ConsumableReceipt(productId, orderId), callback);
    }

    @Override
    public void consume(Activity activity, ConsumableReceipt receipt,
                        BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, receipt, callback);
        // The callback that ConsumeCounter reads when every consume in the batch has ended.
        consumeCallback = callback;
        // The receipt is passed as an intent extra, so ConsumableReceipt has to be a type an
        // Intent can carry.
        activity.startActivity(BaseActivity.createIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process",
                        2).putExtra("extra_consumable", receipt));
    }

    @Override
    public void onQueryResult(BillingCallback.QueryResult result) {
        super.onQueryResult(result);
        // The superclass sees the result first, whether or not a caller is waiting.
        if (queryCallback != null) {
            queryCallback.onResult(result);
        }
    }

    @Override
    public void onPurchaseResult(BillingCallback.PurchaseResult result) {
        super.onPurchaseResult(result);
        if (purchaseCallback != null) {
            purchaseCallback.onResult(result);
        }
    }

    @Override
    public void onProductsResult(BillingCallback.ProductsResult result) {
        super.onProductsResult(result);
        if (productsCallback != null) {
            productsCallback.onResult(result);
        }
    }
}
