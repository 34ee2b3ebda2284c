/*
 * Continues the work that GooglePurchaseActivity asked for once the inventory has loaded, choosing
 * the branch by the activity's processType. Code 0 encrypts every owned purchase into a query
 * result. Code 1 sends a payload request whose reply GooglePayloadListener handles. Code 2 matches
 * owned purchases against the activity's receipt and consumes them on a background thread that
 * reports through GoogleSetupListener. Code 3 turns product details into a JSON list. The activity
 * is finished here for codes 0 and 3 and for consume failures that are not ignored; a started
 * purchase or consume leaves it open.
 */
package app.billing.playstore;

import android.os.Handler;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.playstore.GooglePurchaseActivity;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.DranoToSdkCommon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.billing.onestore2.PayloadEncryptor;

public class GoogleInventoryListener implements GoogleBillingRequest.InventoryListener {
    public final GooglePurchaseActivity activity;

    public GoogleInventoryListener(GooglePurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryLoaded(BillingError error, InventoryResult result) {
        // A failed inventory load stops before any branch runs. A processType outside 0 to 3
        // matches no case, so nothing is reported and the activity is not finished here.
        if (error.isFailure()) {
            activity.onError(error.code, error.message);
            return;
        }

        // 구글플레이와 서버와 통신하여 구매정보를 교환한다.
        switch (activity.processType) {
            case 0: {// 소비내역 조회 - 쿼리
                // Stays null when no purchases are owned, so the callback then receives a
                // QueryResult with null data.
                String encryptedReceipt = null;
                if (result.getSkus().size() > 0) {
                    JSONArray queryResult = new JSONArray();
                    try {
                        for (String sku : result.getSkus()) {
                            Purchase purchase = result.getPurchase(sku);
                            // Each purchase's raw purchaseData is parsed as JSON. One malformed
                            // entry aborts the whole query with code 20, and no query result is
                            // sent from here.
                            queryResult.put(new JSONObject(purchase.purchaseData));
                        }

                        // Uses the store tag "google" and the current user token, as the other
                        // store does with its own tag.
                        encryptedReceipt = PayloadEncryptor.encryptReceiptRequest("google", queryResult, DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken);

                    } catch (Exception e) {
                        e.printStackTrace();
                        activity.handleErrorCode(20);
                        return;
                    }
                    queryResult.toString();
                }
                activity.getBillingManager().onQueryResult(new BillingCallback.QueryResult(encryptedReceipt));
                activity.finish();
                break;
            }
            case 2: {// 인앱상품 소비
                List<String> consumeSkuList = result.getSkus();
                List<Purchase> consumePurchaseList = new ArrayList<Purchase>();

                // The loop runs over whichever side is smaller, and both loops keep a purchase
                // only when its sku and its order id both match the receipt. For example, with 1
                // owned sku and 3 receipt entries, the sku is checked against the product the
                // receipt lists for that purchase's order id. With 3 owned skus and 2 entries,
                // each entry's order id gives its sku, and the owned purchase for that sku must
                // carry the same order id.
                if (consumeSkuList.size() < activity.consumableReceipt.size()) {
                    for (String sku : consumeSkuList) {
                        Purchase purchase = result.getPurchase(sku);

                        if (sku != null && sku.equals(activity.consumableReceipt.getProductId(purchase.orderId))) {
                            consumePurchaseList.add(purchase);
                        }
                    }
                } else {
                    for (String orderId : activity.consumableReceipt.getOrderIdSet()) {
                        String sku = activity.consumableReceipt.getProductId(orderId);
                        if (sku == null) {
                            continue;
                        }
                        Purchase purchase = result.purchases.get(sku);
                        if (purchase == null || !purchase.orderId.equals(orderId)) {
                            continue;
                        }
                        consumePurchaseList.add(purchase);
                    }
                }

                // With nothing left to consume, the activity is given code 12 and no consume
                // thread starts.
                if (consumePurchaseList.size() == 0) {
                    activity.handleErrorCode(12);
                    return;
                }

                GoogleSetupListener consumeListener = new GoogleSetupListener(activity);
                try {
                    GoogleBillingRequest iabHelper = activity.iabHelper;
                    // Both checks run before flagStartAsync, and either can throw
                    // GoogleBillingException into the catch below.
                    iabHelper.checkNotDisposed();
                    iabHelper.checkSetupDone("consume");
                    // The Handler binds to this thread's looper and is handed to the task with the
                    // listener. The existing note says results are delivered through it.
                    Handler handler = new Handler();
                    iabHelper.flagStartAsync("consume");
                    // 소비 처리는 별도 스레드에서 진행하고 결과는 핸들러로 전달됨
                    new Thread(new ConsumeTask(iabHelper, consumePurchaseList, null, handler, consumeListener)).start();
                    // Returns without finishing, because GoogleSetupListener finishes the activity
                    // once the consume results arrive.
                    return;
                } catch (GoogleBillingException gbe) {
                    gbe.printStackTrace();
                    // 이미 진행중인 작업에 대한 예외는 설정에 따라 무시
                    if (gbe.error.code == GoogleBillingException.ASYNC_IN_PROGRESS && PurchaseManager.isIgnoreExceptionAlreadyProgress()) {
                        // An ignored in-progress error also returns before finish, so the activity
                        // stays open.
                        return;
                    }
                    GooglePurchaseManager billingManager = activity.getBillingManager();
                    // Any other setup error is reported to the manager's consume callback as zero
                    // consumed, and the activity is then finished below.
                    BillingCallback.ConsumeResult consumeResult = new BillingCallback.ConsumeResult(0);
                    BillingCallback<BillingCallback.ConsumeResult> consumeCallback = billingManager.consumeCallback;
                    if (consumeCallback != null) {
                        consumeCallback.onResult(consumeResult);
                    }
                }
                activity.finish();
                break;
            }

            case 1:// 결제처리 요청
                // The activity is not finished here, because the purchase flow that
                // GooglePayloadListener launches still needs it.
                new BillingPayload("google", activity.productId, activity.payload)
                        .send(new GooglePayloadListener(activity));
                break;

            case 3: {// 인앱 상품정보 요청
                JSONArray inAppProductJsonArray = new JSONArray();
                for (ProductDetail productDetail : new ArrayList<ProductDetail>(result.products.values())) {
                    try {
                        JSONObject inAppProduct = new JSONObject();
                        // Entries without a product id are skipped. An exception inside one entry,
                        // such as an unparsable priceMicros, drops only that entry.
                        if (productDetail.productId == null)
                            continue;
                        inAppProduct.put("productID", productDetail.productId);
                        inAppProduct.put("price", productDetail.price);
                        // priceMicros is in millionths of the currency unit, so "1990000" gives an
                        // amount of 1.99.
                        inAppProduct.put("amount", Double.parseDouble(productDetail.priceMicros) / 1000000);
                        inAppProduct.put("currency", productDetail.currency);
                        inAppProductJsonArray.put(inAppProduct);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The array is sent as a string even when empty, which gives "[]".
                activity.getBillingManager().onProductsResult(new BillingCallback.ProductsResult(inAppProductJsonArray.toString()));
                activity.finish();
                break;
            }
        }
    }
}
