/*
 * POST to "/Recover" sending a user token given by the caller, together with a new
 * RequestLogin.DeviceObject. The response's Data gives account_id, user_token, reason and state
 * through getData. An empty token stops send with error 1220.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

public final class RequestRecover extends PSRequest<RequestRecover> {

    public static final class Data extends InvalidValueCheckClass {

        private String account_id;
        private String user_token;
        private String reason;
        private String state;

        public String getAccountId() {
            return account_id;
        }

        public String getReason() {
            return reason;
        }

        public String getState() {
            return state;
        }

        public String getUserToken() {
            return user_token;
        }
    }

    /**
     * Set only by the constructor and never taken from AppData, unlike the other token-bearing
     * requests.
     */
    @Param
    private String user_token;
    @Param
    private RequestLogin.DeviceObject device;


    private Data data;

    public RequestRecover(String user_token) {
        this.user_token = user_token;
        // Device details are gathered at construction, the same way RequestLogin gathers them.
        device = new RequestLogin.DeviceObject();
    }

    @Override
    public boolean checkBeforeRequest(OnRequestListener<RequestRecover> listener) {

        // Checks the token passed in rather than reading AppData again, so a null or "" argument
        // always blocks the send.
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                result = 1220;
                message = "Empty user_token, need login";
                // error is called before returning true, and only when a listener was given.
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
        return "/Recover";
    }

    public Data getData() {
        return data;
    }
}
