/*
 * POST to "/Tracking/ADID" sending the user token, a platform name and an ad ID. send stops early
 * with error 1220 when the AppData token is empty.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.DranoToSdkCommon;

public final class RequestAdId extends PSRequest<RequestAdId> {

    /**
     * A platform value callers can pass to the constructor.
     */
    public static final String GOOGLE = "google";

    @Param
    private String user_token = getAppData().getUserToken();
    @Param
    private String platform;
    @Param
    private String adid;


    public RequestAdId(String platform, String adid) {
        this.platform = platform;
        this.adid = adid;
    }

    @Override
    public boolean checkBeforeRequest(OnRequestListener<RequestAdId> listener) {

        // Checked at send time against AppData, not against the value taken at construction.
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
        return "/Tracking/ADID";
    }
}
