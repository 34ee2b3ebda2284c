/*
 * Builds the withdraw request, which carries the user token and the is_return flag. As in the
 * other token requests, checkBeforeRequest refreshes the token from AppData. When the token is
 * empty it reports error 1220 to the listener and returns true.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.DranoToSdkCommon;

public final class Withdraw extends PSRequest<Withdraw> {

    @Param
    private String user_token = getAppData().getUserToken();

    @Param
    private boolean is_return;

    public Withdraw(boolean isReturn) {
        this.is_return = isReturn;
    }

    @Override
    public boolean checkBeforeRequest(Request.OnRequestListener<Withdraw> listener) {
        // Replaces the token captured at construction, so a login made after this object was built
        // is picked up.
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
        return "/withdraw";
    }
}
