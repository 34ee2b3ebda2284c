/*
 * Builds a tracking request that sends a JSON object under data together with the user token.
 * checkBeforeRequest reloads the token from the shared AppData. When the token is empty it fills
 * in error 1220, tells the listener and returns true; otherwise it returns false.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.DranoToSdkCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that sends the given JSON under data together with the current user token.
 */
public final class UserData extends PSRequest<UserData> {

    @Param
    private String user_token = getAppData().getUserToken();

    @Param
    private JSONObject data;

    /**
     * Parses the string with org.json, so malformed input throws JSONException here and no request
     * is built.
     */
    public UserData(String data) throws JSONException {
        this.data = new JSONObject(data);
    }

    public UserData(JSONObject data) {
        this.data = data;
    }

    @Override
    public boolean checkBeforeRequest(Request.OnRequestListener<UserData> listener) {
        // Reads the token again at check time, because the value the field initializer captured at
        // construction may be stale; getAppData() returns this same instance.
        user_token = DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken;

        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                // 1220: no user token, login required
                result = 1220;
                message = "Empty user_token, need login";
                listener.onError(this);
            }
            return true;
        }

        return false;
    }

    @Override
    public String getPath() {
        return "/Tracking/UserData";
    }
}
