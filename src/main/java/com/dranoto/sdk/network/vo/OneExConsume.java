/*
 * POST to "/IamPort/Consume" with the user token and a JSON array of receipts. It is stopped with
 * error 1220 before sending when the AppData token is empty.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.DranoToSdkCommon;

import org.json.JSONArray;

public final class OneExConsume extends PSRequest<OneExConsume> {

    @Param
    private String user_token = getAppData().getUserToken();
    @Param
    private JSONArray receipt;

    /**
     * Not tagged Param, so it is not sent. It stays 0 unless set, and it is only read through
     * getSuccessCount.
     */
    private int success_count;

    public OneExConsume(JSONArray receipt) {
        this.receipt = receipt;
    }

    @Override
    public boolean checkBeforeRequest(OnRequestListener<OneExConsume> listener) {

        // A fresh read of the token, so that a login after construction is seen.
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
        return "/IamPort/Consume";
    }

    public int getSuccessCount() {
        return success_count;
    }

}
