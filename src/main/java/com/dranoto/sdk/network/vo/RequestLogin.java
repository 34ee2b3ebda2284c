/*
 * POST to "/Login" sending platform, platformID, email, a countryCode and a nested DeviceObject.
 * It needs no user token: checkBeforeRequest is not overridden, so it always sends. The response's
 * Data supplies user_token, account_id, returnable, reason and state through getData.
 * RequestRecover reuses DeviceObject for its own device parameter.
 */
package com.dranoto.sdk.network.vo;

import android.os.Build;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.dranoto.sdk.util.Preferences;

public final class RequestLogin extends PSRequest<RequestLogin> {
    /**
     * Response shape with getters only. Fields absent from a response stay null, or false for
     * returnable.
     */
    public static final class Data extends InvalidValueCheckClass {

        private String user_token;
        private String account_id;
        private boolean returnable;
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

        public boolean isReturnable() {
            return returnable;
        }
    }

    @Param
    private String platform;
    @Param
    private String platformID;
    @Param
    private String email;
    @Param
    private String countryCode;
    /**
     * Tagged Param like the scalar fields, so the whole DeviceObject, whose own fields are also
     * tagged Param, is sent as one parameter.
     */
    @Param
    private DeviceObject device;


    /**
     * Not tagged Param, so it is not sent; it is only read through getData.
     */
    private Data data;

    public RequestLogin(String platform, String platformID, String email) {
        this.platform = platform;
        this.platformID = platformID;
        this.email = email;
        // Device details are taken once, here, and do not change if the settings change before
        // send.
        device = new DeviceObject();
        // countryCode is filled from AppData's language code, not from a country value.
        countryCode = getAppData().getLanguageCode();
    }

    @Override
    public boolean isExtraCheckNeeded() {
        return false;
    }

    @Override
    public String getPath() {
        return "/Login";
    }

    public Data getData() {
        return data;
    }

    /**
     * Device description built entirely in its constructor. Push permissions come from two places:
     * the day flag from the Preferences instance, the night flag from a static Preferences method.
     */
    public static final class DeviceObject extends InvalidValueCheckClass {

        @Param
        private String os;
        @Param
        private String sdk;
        @Param
        private String manufacturer;
        @Param
        private String model;

        @Param
        private String push_os;
        @Param
        private String push_id;
        @Param
        private boolean push_allow_daytime;
        @Param
        private boolean push_allow_nighttime;

        public DeviceObject() {
            os = "android";
            sdk = String.valueOf(Build.VERSION.SDK_INT);
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
            push_os = "android";
            // push_id is set to AppData's ad ID.
            push_id = DranoToSdkCommon.getAppData().getAdId();
            push_allow_daytime = DranoToSdkCommon.getPreferences().isPushReceiveEnabled();
            push_allow_nighttime = Preferences.isPushNightEnabled();
        }
    }
}
