/*
 * Connects the billing operations for the store tagged "onestore" to their callbacks. A purchase
 * starts OneStoreExActivity and waits for onPurchaseResult. Query and consume send network
 * requests straight from here. Both map each outcome to a result: a server-reported failure gives
 * code 1001 with "result:message", and a transport error gives 1002. Every public operation calls
 * its superclass method first. Each operation keeps a single callback field that every new call
 * overwrites, so a result that arrives late goes to whichever callback was stored last.
 */
package app.billing.onestore3;

import android.app.Activity;

import app.billing.onestore2.PayloadEncryptor;
import app.initial.BaseActivity;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.onestoreex.OneStoreExActivity;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.OneExConsume;
import com.dranoto.sdk.network.vo.OneExQueryConsume;
import com.dranoto.sdk.util.DranoToSdkCommon;

/**
 * 인앱결제 관리자
 * 재고 정보를 요청하고 구매 및 소비처리를 할 수 있음
 */
public final class OneStorePurchaseManager extends PurchaseManager {

    /**
     * These fields are read when the result arrives, not captured at call time. The listeners
     * below and the two result hooks all look them up through the field.
     */
    public BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
    public BillingCallback<BillingCallback.QueryResult> queryCallback;
    public BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

    @Override
    public void purchase(final Activity activity, String productId, String payload, String channel,
                            BillingCallback<BillingCallback.PurchaseResult> callback) {
        super.purchase(activity, productId, payload, channel, callback);

        // Stored before the activity starts so that onPurchaseResult can route the result back.
        this.purchaseCallback = callback;
        // Process code 1 asks the activity for a purchase. The extra keys are plain strings, so
        // the activity must read them with exactly these names.
        activity.startActivity(BaseActivity.createIntent(activity)
                .setClass(activity, OneStoreExActivity.class)
                .putExtra("extra_process", 1)
                .putExtra("extra_product_id", productId)
                .putExtra("extra_payload", payload)
                .putExtra("extra_channel", channel)
        );
    }

    @Override
    public void queryConsumable(Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {
        super.queryConsumable(activity, callback);

        // Stored before sending, because both listener paths report through onQueryResult, which
        // reads this field.
        queryCallback = callback;

        OneExQueryConsume oneExQueryConsume = new OneExQueryConsume();

        oneExQueryConsume.send(new Request.OnRequestListener() {
            @Override
            public void onSuccess(Request request) {
                OneExQueryConsume oneExQueryConsume = (OneExQueryConsume) request;

                BillingCallback.QueryResult queryResult;
                if (oneExQueryConsume.success) {
                    // A null or zero-length receipt is not an error; it yields a QueryResult with
                    // null data.
                    if (oneExQueryConsume.getReceipt() != null && oneExQueryConsume.getReceipt().length() != 0) {
                        try {
                            // The receipt is encrypted with the store tag "onestore" and the
                            // current user token. Any exception thrown here is turned into code 20
                            // with a parsing message instead of escaping the listener.
                            String encryptedJsonString = PayloadEncryptor.encryptReceiptRequest("onestore", oneExQueryConsume.getReceipt(),
                                    DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken);

                            queryResult = new BillingCallback.QueryResult(encryptedJsonString);
                        } catch (Exception e) {
                            queryResult = new BillingCallback.QueryResult(20, "Parsing error : query result data");
                        }
                    } else {
                        queryResult = new BillingCallback.QueryResult(null);
                    }
                } else {
                    // A server-side failure gives code 1001 with the text "result:message". A
                    // transport failure in onError gives 1002.
                    queryResult = new BillingCallback.QueryResult(1001, oneExQueryConsume.result + ":" + oneExQueryConsume.message);
                }

                // Routing through onQueryResult lets the superclass hook run before the stored
                // callback.
                onQueryResult(queryResult);
            }

            @Override
            public void onError(Request request) {
                PSRequest psRequest = (PSRequest) request;
                // The request is cast to PSRequest only to read its message for the 1002 result.
                onQueryResult(new BillingCallback.QueryResult(1002, psRequest.message));
            }
        });
    }

    @Override
    public void onQueryResult(BillingCallback.QueryResult result) {
        super.onQueryResult(result);
        // The caller may have passed no callback, so a null field just skips delivery.
        if (queryCallback != null) {
            queryCallback.onResult(result);
        }
    }

    @Override
    public void onPurchaseResult(BillingCallback.PurchaseResult result) {
        super.onPurchaseResult(result);
        // Reached from the purchase activity's result path. If no callback was given, the
        // superclass hook is the only handling.
        if (purchaseCallback != null) {
            purchaseCallback.onResult(result);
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
    public void consume(final Activity activity, final ConsumableReceipt consumableReceipt, final BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, consumableReceipt, callback);

        consumeCallback = callback;

        // An empty receipt is rejected synchronously with code 2, and no request is sent.
        if (consumableReceipt.isEmpty()) {
            BillingCallback.ConsumeResult consumeResult = new BillingCallback.ConsumeResult(2, "Parameter is null");
            if (consumeCallback != null) {
                consumeCallback.onResult(consumeResult);
            }
            return;
        }

        // All product and purchase pairs go in one request as a JSON array.
        OneExConsume oneExConsume = new OneExConsume(consumableReceipt.toJSONArray());

        oneExConsume.send(new Request.OnRequestListener() {
            @Override
            public void onSuccess(Request request) {
                OneExConsume oneExConsume = (OneExConsume) request;

                BillingCallback.ConsumeResult consumeResult;
                if (oneExConsume.success) {
                    // The count comes from the response, not from the number of receipts sent, so
                    // it can be lower when only some were consumed.
                    consumeResult = new BillingCallback.ConsumeResult(oneExConsume.getSuccessCount());
                } else {
                    consumeResult = new BillingCallback.ConsumeResult(1001, oneExConsume.result + ":" + oneExConsume.message);
                }

                // Unlike query results, consume results skip any superclass hook and go straight
                // to the stored callback.
                if (consumeCallback != null) {
                    consumeCallback.onResult(consumeResult);
                }
            }

            @Override
            public void onError(Request request) {
                PSRequest psRequest = (PSRequest) request;
                BillingCallback.ConsumeResult consumeResult = new BillingCallback.ConsumeResult(1002, psRequest.message);
                if (consumeCallback != null) {
                    consumeCallback.onResult(consumeResult);
                }
            }
        });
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

        // Wraps the single pair in a ConsumableReceipt and delegates, so super.consume runs twice
        // for this path: once above and once in the receipt overload.
        consume(activity, new ConsumableReceipt(productId, purchaseKey), callback);
    }
}
