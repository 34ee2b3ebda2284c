/*
 * POST to "/Tracking/LeaveChannel" carrying only the user token.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.DranoToSdkCommon;

public final class LeaveChannel extends PSRequest<LeaveChannel> {

    @Param
    private String user_token = getAppData().getUserToken();

    @Override
    public boolean checkBeforeRequest(OnRequestListener<LeaveChannel> listener) {

        // Reads the token from AppData again at send time. If it is empty, error 1220 is reported
        // to a non-null listener, and true stops send either way.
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
    public boolean isExtraCheckNeeded() {
        return false;
    }

    @Override
    public String getPath() {
        return "/Tracking/LeaveChannel";
    }
}
