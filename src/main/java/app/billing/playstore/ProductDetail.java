/*
 * Parses one product-detail JSON string into four string fields; the constructor throws
 * JSONException when the text is not a JSON object.
 */
package app.billing.playstore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the DETAILS_LIST the Play billing service returns for getSkuDetails. A missing key
 * leaves its field null.
 */
public class ProductDetail {
    public String productId;
    public String price;
    public String priceMicros;
    public String currency;

    public ProductDetail(String json) throws JSONException {
        JSONObject detail = new JSONObject(json);
        this.productId = detail.optString("productId", null);
        this.price = detail.optString("price", null);
        // The price amount is kept as text; a numeric JSON value is turned into its string form by
        // optString.
        this.priceMicros = detail.optString("price_amount_micros", null);
        this.currency = detail.optString("price_currency_code", null);
    }
}
