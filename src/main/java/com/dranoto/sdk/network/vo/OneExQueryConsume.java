/*
 * POST to "/IamPort/QueryConsume" whose only parameter is the user token. It is stopped with error
 * 1220 when that token is empty at send time.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.DranoToSdkCommon;

import org.json.JSONArray;

public final class OneExQueryConsume extends PSRequest<OneExQueryConsume> {

    @Param
    private String user_token = getAppData().getUserToken();

    /**
     * Not tagged Param, so it is never sent. It is null until set, and is only read through
     * getReceipt.
     */
    private JSONArray receipt;

    @Override
    public boolean checkBeforeRequest(OnRequestListener<OneExQueryConsume> listener) {

        user_token = DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken;
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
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
        return "/IamPort/QueryConsume";
    }

    public JSONArray getReceipt() {
        return receipt;
    }

}
