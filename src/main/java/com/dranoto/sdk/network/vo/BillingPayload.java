/*
 * POST to "/BillingPayload" carrying the user token, market, product ID and a JSON payload. The
 * response's Data gives a billing token through getData. Before sending, checkBeforeRequest reads
 * the token from AppData again; when it is empty, no request is made.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.DranoToSdkCommon;

import org.json.JSONObject;

public final class BillingPayload extends PSRequest<BillingPayload> {

    @Param
    private String user_token = getAppData().getUserToken();

    public static final class Data extends InvalidValueCheckClass {

        private String billing_token;

        public String getBillingToken() {
            return billing_token;
        }
    }

    @Param
    private String market;
    @Param
    private String productID;
    @Param
    private JSONObject payload;

    private Data data;

    public BillingPayload(String market, String productID, JSONObject payload) {
        this.market = market;
        this.productID = productID;
        this.payload = payload;
    }

    @Override
    public boolean checkBeforeRequest(OnRequestListener<BillingPayload> listener) {

        // The field initializer took the token when the object was built. Reading it again here
        // picks up a login that finished after construction.
        user_token = DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken;
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                // With no listener, the method still returns true, so the request is dropped
                // without any callback.
                result = 1220;
                message = "Empty user_token, need login";

                listener.onError(this);

            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isExtraCheckNeeded() {
        return false;
    }

    @Override
    public String getPath() {
        return "/BillingPayload";
    }

    public Data getData() {
        return data;
    }
}
