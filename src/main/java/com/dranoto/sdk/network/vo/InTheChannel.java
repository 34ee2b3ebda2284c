package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.DranoToSdkCommon;

/**
 * POST to "/Tracking/InTheChannel" with the user token and a channel name. The response's Data
 * holds an int nextsec, read through getData. If the token in AppData is empty at send time,
 * checkBeforeRequest reports error 1220 and nothing is sent.
 */
public final class InTheChannel extends PSRequest<InTheChannel> {

    @Param
    private String user_token = getAppData().getUserToken();
    @Param
    private String channel;

    public static final class Data extends InvalidValueCheckClass {

        private int nextsec;

        public int getNextsec() {
            return nextsec;
        }
    }

    private Data data;

    public InTheChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public boolean checkBeforeRequest(OnRequestListener<InTheChannel> listener) {

        // Takes the token again from AppData at send time, because the initializer's value may be
        // out of date.
        user_token = DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken;
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                // With a null listener, this branch is skipped, but the request is still stopped.
                result = 1220;
                message = "Empty user_token, need login";

                listener.onError(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Changes the channel of an object already built; it only has an effect if called before send.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public boolean isExtraCheckNeeded() {
        return false;
    }

    @Override
    public String getPath() {
        return "/Tracking/InTheChannel";
    }

    public Data getData() {
        return data;
    }
}
