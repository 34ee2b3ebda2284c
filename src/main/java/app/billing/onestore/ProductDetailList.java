/*
 * Turns a store response Bundle into a list of ProductDetail objects. It first maps the response
 * code to a typed exception, then parses each JSON entry of productDetailList.
 */
package app.billing.onestore;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailList {
    public final List<ProductDetail> products = new ArrayList<ProductDetail>();

    public ProductDetailList(Bundle data) throws BillingService.BillingException, BillingService.NeedUpdateException, BillingService.SecurityViolationException {
        if (data == null) {
            throw new BillingService.BillingException(IapErrorCode.IAP_ERROR_DATA_PARSING);
        }

        // Checks run in a fixed order: security error, then update required, then any other non-OK
        // code, which is thrown with the raw code.
        final int response = data.getInt("responseCode");
        if (IapErrorCode.RESULT_SECURITY_ERROR.matches(response)) {
            throw new BillingService.SecurityViolationException();
        } else if (IapErrorCode.RESULT_NEED_UPDATE.matches(response)) {
            throw new BillingService.NeedUpdateException();
        } else if (!IapErrorCode.RESULT_OK.matches(response)) {
            throw new BillingService.BillingException(response);
        }

        // A missing list is not an error; the result is then an empty products list.
        final ArrayList<String> raw = data.getStringArrayList("productDetailList");
        if (raw != null) {
            try {
                for (String detail : raw) {
                    // optString yields an empty string for absent keys; one malformed entry aborts
                    // the whole parse with a data-parsing error, so partial results never escape.
                    final JSONObject json = new JSONObject(detail);
                    this.products.add(ProductDetail.builder()
                            .productId(json.optString("productId"))
                            .type(json.optString("type"))
                            .price(json.optString("price"))
                            .title(json.optString("title"))
                            .build());
                }
            } catch (JSONException e) {
                throw new BillingService.BillingException(IapErrorCode.IAP_ERROR_DATA_PARSING);
            }
        }
    }
}
