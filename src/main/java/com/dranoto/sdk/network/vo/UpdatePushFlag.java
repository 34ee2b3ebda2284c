/*
 * POST to "/UpdatePushFlag" sending the user token and the day and night push permissions given to
 * the constructor. When the AppData token is empty at send time, error 1220 is reported and
 * nothing is sent.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.DranoToSdkCommon;

public final class UpdatePushFlag extends PSRequest<UpdatePushFlag> {

    @Param
    private String user_token = getAppData().getUserToken();
    @Param
    private boolean allow_daytime;
    @Param
    private boolean allow_nighttime;

    public UpdatePushFlag(boolean allow_daytime, boolean allow_nighttime) {
        this.allow_daytime = allow_daytime;
        this.allow_nighttime = allow_nighttime;
    }

    @Override
    public boolean checkBeforeRequest(OnRequestListener<UpdatePushFlag> listener) {

        // Reads the token from AppData again, because the initializer ran at construction,
        // possibly before login.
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
        return "/UpdatePushFlag";
    }
}
