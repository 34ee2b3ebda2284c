/*
 * Parses one purchase JSON string into its order id, product id and token, keeping the text it was
 * given beside them.
 */
package app.billing.playstore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase of the Play billing service. purchaseData keeps the exact signed JSON text.
 */
public class Purchase {
    public String orderId;
    public String sku;
    public String token;
    public String purchaseData;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        this.orderId = json.optString("orderId");
        this.sku = json.optString("productId");
        // The token comes from "token" when that key is present, otherwise from "purchaseToken".
        this.token = json.optString("token", json.optString("purchaseToken"));
        this.purchaseData = purchaseData;
    }
}
