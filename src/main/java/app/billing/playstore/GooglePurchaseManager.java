/*
 * Starts GooglePurchaseActivity for each billing operation with an extra_process code: 0 for
 * query, 1 for purchase, 2 for consume and 3 for product details. The activity and its listeners
 * report back through onQueryResult, onPurchaseResult and onProductsResult. Consume results
 * instead go through consumeCallback, which those listeners read directly. Each operation stores
 * its callback before starting the activity, and a newer call replaces the stored one.
 * requestProducts is the only operation that does not call its superclass method first.
 */
package app.billing.playstore;

import android.app.Activity;

import app.initial.BaseActivity;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.playstore.GooglePurchaseActivity;

import java.util.ArrayList;

/**
 * 인앱결제 관리자
 * 재고 정보를 요청하고 구매 및 소비처리를 할 수 있음
 */
public final class GooglePurchaseManager extends PurchaseManager {
    /**
     * Public because the inventory and consume-result listeners read consumeCallback straight from
     * this manager.
     */
    public BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
    public BillingCallback<BillingCallback.QueryResult> queryCallback;
    public BillingCallback<BillingCallback.ConsumeResult> consumeCallback;
    public BillingCallback<BillingCallback.ProductsResult> productsCallback;

    @Override
    public void requestProducts(Activity activity, ArrayList<String> productIdList, BillingCallback<BillingCallback.ProductsResult> callback) {
        productsCallback = callback;
        // The product id list travels as extra_product_list, and its details come back through
        // onProductsResult.
        activity.startActivity(BaseActivity.createIntent(activity)
                .setClass(activity, GooglePurchaseActivity.class)
                .putExtra("extra_process", 3)
                .putExtra("extra_product_list", productIdList)
        );
    }

    @Override
    public void onProductsResult(BillingCallback.ProductsResult result) {
        super.onProductsResult(result);
        // A missing callback just skips delivery after the superclass hook.
        if (productsCallback != null) {
            productsCallback.onResult(result);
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
    public void onQueryResult(BillingCallback.QueryResult result) {
        super.onQueryResult(result);
        if (queryCallback != null) {
            queryCallback.onResult(result);
        }
    }

    /**
     * 인앱결제 아이템 소비(재공급) 한다.
     *
     * @param activity
     * @param consumableReceipt 소비대상 영수증(상품아이디 와 구매데이터 쌍)
     * @param callback
     */
    @Override
    public void consume(Activity activity, ConsumableReceipt consumableReceipt, BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, consumableReceipt, callback);

        // This class has no consume-result hook; results reach this field only through the
        // listeners that read it.
        consumeCallback = callback;

        // Passing the receipt as an extra requires ConsumableReceipt to be Parcelable or
        // Serializable for this putExtra overload.
        activity.startActivity(BaseActivity.createIntent(activity)
                .setClass(activity, GooglePurchaseActivity.class)
                .putExtra("extra_process", 2)
                .putExtra("extra_consumable", consumableReceipt)
        );
    }

    /**
     * 인앱결제 아이템 소비(재공급) 한다.
     *
     * @param activity
     * @param productId   소비대상 상품아이디
     * @param purchaseKey 소비대상 구매키
     * @param callback
     */
    @Override
    public void consume(Activity activity, String productId, String purchaseKey, BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, productId, purchaseKey, callback);

        // Delegates to the receipt overload, so super.consume runs twice on this path.
        consume(activity, new ConsumableReceipt(productId, purchaseKey), callback);
    }

    @Override
    public void purchase(Activity activity, String productId, String payload, String channel, BillingCallback<BillingCallback.PurchaseResult> callback) {
        super.purchase(activity, productId, payload, channel, callback);

        // Read later by onPurchaseResult, which the activity's purchase handling calls.
        purchaseCallback = callback;

        // payload travels as extra_payload. The activity later sends it with the product id to
        // the server before the flow starts.
        activity.startActivity(BaseActivity.createIntent(activity)
                .setClass(activity, GooglePurchaseActivity.class)
                .putExtra("extra_process", 1)
                .putExtra("extra_product_id", productId)
                .putExtra("extra_payload", payload)
                .putExtra("extra_channel", channel)
        );
    }

    @Override
    public void queryConsumable(Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {
        super.queryConsumable(activity, callback);

        queryCallback = callback;

        // Query needs no extras beyond process code 0; the owned purchases are read from the
        // inventory in the activity.
        activity.startActivity(BaseActivity.createIntent(activity)
                .setClass(activity, GooglePurchaseActivity.class)
                .putExtra("extra_process", 0)
        );
    }
}
