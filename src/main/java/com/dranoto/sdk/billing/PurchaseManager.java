/*
 * Routes game billing calls to a store-specific manager and reports each step as an SDK log event.
 * getInstance picks the manager once, by the store code of the app id. The base methods here only
 * log, check input or do nothing. Product queries accept a JSON string, an array or a list; the
 * first two are turned into a list, and all of them end in the list overload, which rejects null
 * or empty input through the callback before handing on to requestProducts. The on*Result methods
 * log the success or failure of a finished request, and each event is sent only when its feature
 * flag is on.
 */
package com.dranoto.sdk.billing;

import app.billing.onestore.BillingUtils;
import app.billing.onestore2.PayloadEncryptor;
import app.billing.onestore.callback.OneStoreBillingManager;
import app.billing.playstore.GooglePurchaseManager;
import app.billing.onestore3.OneStorePurchaseManager;
import app.support.SessionFlags;

import android.app.Activity;
import android.content.Context;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.vo.SDKLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 게임 빌링을 지원합니다.
 */
public class PurchaseManager extends PayloadEncryptor {
    /**
     * Holder class: INSTANCE is built the first time getInstance reads it, and the JVM's class
     * initialization makes that happen once, even across threads.
     */
    public static class LazyHolder {
        private static final PurchaseManager INSTANCE = initPurchaseManager();

        private LazyHolder() {}
    }
    private static PurchaseManager initPurchaseManager() {
        PurchaseManager instance = null;
        // Store code 1 gives the Google manager and 2 gives a OneStore one; any other code leaves
        // the instance null, so getInstance returns null for an unsupported market.
        switch (BillingUtils.getStoreCode(PangApplication.getPangAppId())) {
            case 1:
                instance = new GooglePurchaseManager();
                break;
            case 2:
                Context context = PangApplication.getApplication();
                // A zero id is treated as the resource being absent, so the app's bool is read
                // only when it exists; it must be present and true to pick OneStoreBillingManager,
                // otherwise OneStorePurchaseManager is used.
                int resId = BillingUtils.getResourceId(context, "bool", "onestore_externalbilling");
                if ((resId != 0) && context.getResources().getBoolean(resId)) {
                    instance = new OneStoreBillingManager();
                } else {
                    instance = new OneStorePurchaseManager();
                }
                break;
            default:
                // NOT supported market.
        }
        return instance;
    }

    public static boolean ignoreExceptionAlreadyProgress = true;
    /**
     * 이미 진행 중인 결제 처리 예외를 무시합니다. (기본: true)
     *
     * @return 무시 여부
     */
    public static boolean isIgnoreExceptionAlreadyProgress() {
        return ignoreExceptionAlreadyProgress;
    }
    /**
     * 이미 진행 중인 결제 처리 예외를 무시합니다.
     *
     * @param ignore 무시 여부
     */
    public static void setIgnoreExceptionAlreadyProgress(boolean ignore) {
        PurchaseManager.ignoreExceptionAlreadyProgress = ignore;
    }

    /**
     * 상품 결제 처리를 시작합니다.
     *
     * @param activity   Activity 객체
     * @param callback 결제 처리 결과
     */
    public void purchase(final Activity activity, final String productId, final String payload, final String channel,
                         final BillingCallback<BillingCallback.PurchaseResult> callback) {
        // Logs the request with its product, channel and payload, plus the build type and debug
        // flag when the build config loads; this base method does not invoke the callback.
        if (BillingUtils.hasFeature(4)) {
            final SDKLog.Builder logBuilder = new SDKLog.Builder(4, "purchase");
            logBuilder.put("productId", productId).put("channel", channel).put("payload", payload);
            final SessionFlags flags = BillingUtils.loadBuildConfig(activity);
            if (flags != null) {
                logBuilder.put("buildType", flags.buildType).put("debugable", flags.debug);
            }
            logBuilder.build().send(null);
        }
    }

    /**
     * 컨슘하기 위한 상품의 리스트를 쿼리합니다. <br/>
     *     Query the consumable product list.
     *
     * @param callback 쿼리 결과 콜백
     */
    public void queryConsumable(final Activity activity, final BillingCallback<BillingCallback.QueryResult> callback) {
        if (BillingUtils.hasFeature(8)) {
            new SDKLog.Builder(8, "queryConsumable").build().send(null);
        }
    }

    public void consume(final Activity activity, final String productId, final String orderId,
                        final BillingCallback<BillingCallback.ConsumeResult> callback) {
    }

    public void consume(Activity activity, ConsumableReceipt receipt, BillingCallback<BillingCallback.ConsumeResult> callback) {
    }

    /**
     * Does nothing here; when reached through queryProducts, the list has already been checked to
     * be non-null and non-empty.
     */
    public void requestProducts(final Activity activity, final ArrayList<String> productList, final BillingCallback<BillingCallback.ProductsResult> callback) {
        // override
    }

    public final void queryProducts(Activity activity, final String productList,
                               final BillingCallback<BillingCallback.ProductsResult> callback) {
        // Stays null when the string is null or fails to parse as a JSON array, which the list
        // overload then reports as a parameter error; "[]" parses but yields an empty list, which
        // is rejected the same way.
        ArrayList<String> products = null;
        if (productList != null) {
            JSONArray jArray = null;
            try {
                jArray = new JSONArray(productList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jArray != null) {
                products = new ArrayList<>();
                for (int i = 0, size = jArray.length(); i < size; ++i) {
                    String productId = jArray.optString(i);
                    if (productId != null) {
                        products.add(productId);
                    }
                }
            }
        }

        queryProducts(activity, products, callback);
    }

    public final void queryProducts(Activity activity, final String[] productIds, final BillingCallback<BillingCallback.ProductsResult> callback) {
        ArrayList<String> products = null;
        // An empty array leaves products null, and an array holding only nulls gives an empty list
        // after filtering; both end in the same error callback.
        if (productIds != null && productIds.length > 0) {
            products = new ArrayList<>();
            for (String productId : productIds) {
                if (productId != null) {
                    products.add(productId);
                }
            }
        }

        queryProducts(activity, products, callback);
    }

    public final void queryProducts(Activity activity, final ArrayList<String> productIds, final BillingCallback<BillingCallback.ProductsResult> callback) {
        if (BillingUtils.hasFeature(64)) {
            SDKLog.Builder builder = new SDKLog.Builder(64, "queryProducts");
            // Only whether the list is usable is logged, never the product ids themselves.
            builder.put("productList", ((productIds != null) && (productIds.size() != 0)) ? "valid" : "invalid");
            SessionFlags flags = BillingUtils.loadBuildConfig(activity);
            if (flags != null) {
                builder.put("buildType", flags.buildType).put("debugable", flags.debug);
            }
            builder.build().send(null);
        }

        // Invalid input is answered at once with response code 4 and requestProducts is not
        // called; callback must be non-null here or this throws.
        if (productIds == null || productIds.isEmpty()) {
            callback.onResult(new BillingCallback.ProductsResult(4, "products parameter error. (null or empty or json parsing)"));
            return;
        }
        requestProducts(activity, productIds, callback);
    }

    public void onPurchaseResult(BillingCallback.PurchaseResult result) {
        if (result.isSuccess()) {
            if (BillingUtils.hasFeature(16384)) {
                new SDKLog.Builder(16384, "onPurchase").put("result", result.getPurchaseResult()).build().send(null);
            }
        } else {
            if (BillingUtils.hasFeature(32768)) {
                new SDKLog.Builder(32768, "onPurchaseError")
                        .put("message", result.getMessage()).put("response", result.getResponse()).build().send(null);
            }
        }
    }
    public void onQueryResult(BillingCallback.QueryResult result) {
        if (result.isSuccess()) {
            if (BillingUtils.hasFeature(65536)) {
                new SDKLog.Builder(65536, "onQueryConsumable").build().send(null);
            }
        } else {
            if (BillingUtils.hasFeature(131072)) {
                new SDKLog.Builder(131072, "onQueryConsumableError")
                        .put("message", result.getMessage()).put("response", result.getResponse()).build().send(null);
            }
        }
    }
    public void onProductsResult(BillingCallback.ProductsResult result) {
        if (result.isSuccess()) {
            if (BillingUtils.hasFeature(262144)) {
                // Logs ok only when the result string has at least three characters; a null
                // result, or one such as "[]" of length two, logs error.
                new SDKLog.Builder(262144, "onProduct")
                        .put("result", ((result.getProductsResult() != null) && (result.getProductsResult().length() >= 3)) ? "ok" : "error")
                        .build().send(null);
            }
        } else {
            if (BillingUtils.hasFeature(524288)) {
                new SDKLog.Builder(524288, "onProductError")
                        .put("message", result.getMessage()).put("response", result.getResponse()).build().send(null);
            }
        }
    }

    /**
     * Every call returns the same instance, which is null when the store code matched no supported
     * market.
     */
    public static PurchaseManager getInstance() {
        return LazyHolder.INSTANCE;
    }
}
