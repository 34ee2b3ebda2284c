/*
 * Fetches product details off the main thread and handles them on the handler's thread. The
 * callback must be an ErrorListener, and the callType of its activity decides what happens. Type 3
 * turns every product into a price entry and returns the JSON list through onProductsResult. Type
 * 1 takes the first product and sends a billing payload request whose reply goes to a
 * PurchaseRequestListener. Any other type ignores the result. Service failures go through
 * notifyError instead.
 */
package app.billing.onestore;

import android.os.Handler;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.onestore.OneStoreActivity;
import com.dranoto.sdk.billing.onestore.ErrorListener;
import com.dranoto.sdk.network.vo.BillingPayload;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.billing.onestore.callback.PurchaseRequestListener;

public class QueryProductDetailsTask implements Runnable {

    public final BillingService helper;
    public final int apiVersion;
    public final ArrayList<String> productIds;
    public final String productType;
    public final Handler handler;
    public final BillingService.QueryProductDetailsCallback callback;

    public QueryProductDetailsTask(BillingService helper, int apiVersion, ArrayList<String> productIds, String productType, Handler handler, BillingService.QueryProductDetailsCallback callback) {
        this.helper = helper;
        this.apiVersion = apiVersion;
        this.productIds = productIds;
        this.productType = productType;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            List<ProductDetail> productDetails = helper.queryProductDetails(apiVersion, productIds, productType);
            this.handler.post(new Runnable() {
                public void run() {
                    ErrorListener listener = (ErrorListener) callback;
                    int requestType = listener.activity.callType;
                    // A callType other than 1 or 3 leaves the activity open with no result.
                    if (requestType != 1) {
                        if (requestType == 3) {
                            JSONArray array = new JSONArray();
                            if (productDetails != null) {
                                // Prices are formatted as Korean won, so "1100" gives the amount
                                // 1100.0 plus a grouped currency string.
                                NumberFormat currencyFormat = DecimalFormat.getCurrencyInstance(Locale.KOREA);
                                for (ProductDetail detail : productDetails) {
                                    JSONObject object = new JSONObject();
                                    String productId = detail.productId;
                                    if (productId == null) {
                                        continue;
                                    }
                                    try {
                                        // A price that is not numeric throws here. That product is
                                        // skipped, but the remaining products are still added.
                                        double price = Double.parseDouble(detail.price);
                                        object.put("productID", productId);
                                        object.put("price", currencyFormat.format(price));
                                        object.put("amount", price);
                                        object.put("currency", "KRW");
                                        array.put(object);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The result is sent even when no product was added, as "[]", and the
                            // activity is then closed.
                            listener.activity.getPurchaseManager().onProductsResult(new BillingCallback.ProductsResult(array.toString()));
                            listener.activity.finish();
                        }
                    } else {
                        if (productDetails != null && !productDetails.isEmpty()) {
                            // Only the first product is used, even when several ids were asked
                            // for.
                            ProductDetail detail = productDetails.get(0);
                            if (detail != null) {
                                String message = "onSuccess: " + detail;
                                OneStoreActivity activity = listener.activity;
                                new BillingPayload("onestore", activity.productId, activity.payloadJson)
                                        .send(new PurchaseRequestListener(listener, detail));
                                return;
                            }
                        }
                        // Error 20 is reported when the list is empty or its first entry is null.
                        listener.activity.onError(20, "product detail is empty");
                    }
                }
            });
        } catch (Throwable e) {
            helper.notifyError(this.handler, this.callback, e);
        }
    }
}
