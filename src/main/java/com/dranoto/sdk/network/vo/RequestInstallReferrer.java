/*
 * POST to "/Tracking/InstallReferrer" sending an ad ID, the installer package name, an optional
 * referrer object and device details. The constructor fills extra_info at once. setReferrer must
 * be called before send for a referrer to be included. It makes no user-token check and adds no
 * language query.
 */
package com.dranoto.sdk.network.vo;

import app.support.AppSettingsNavigator;

import android.os.Build;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestInstallReferrer extends PSRequest<RequestInstallReferrer> {

    @Param
    private String adid;
    @Param
    private String package_installer_name;

    @Param
    private JSONObject referrer;

    @Param
    private JSONObject extra_info;

    public RequestInstallReferrer(String adid, String package_installer_name) {
        this.adid = adid;
        this.package_installer_name = package_installer_name;

        // Runs while the object is built, so the device details reflect the time of construction,
        // not of sending.
        collectExtraInfo();
    }

    /**
     * Until this is called, referrer stays null.
     */
    public void setReferrer(JSONObject referrer) {
        this.referrer = referrer;
    }

    /**
     * The URL is base + "/Tracking/InstallReferrer", with no "?language=" part.
     */
    @Override
    public boolean isLanguageRequired() {
        return false;
    }

    /**
     * Marked final so that the call from the constructor cannot run an override. For example, on
     * API level 33 os_ver becomes "33".
     */
    public final void collectExtraInfo() {
        String os_ver = String.valueOf(Build.VERSION.SDK_INT);
        String timezone = TimeZone.getDefault().getID();
        String model = Build.MODEL;
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage();
        // Key hash taken from the application context through AppSettingsNavigator.
        String hash_key = AppSettingsNavigator.getKeyHash(PangApplication.getApplication());
        JSONObject extra_info = new JSONObject();

        try {
            extra_info.put("os_ver", os_ver)
                    .put("timezone", timezone)
                    .put("model", model)
                    .put("country", country)
                    .put("language", language)
                    .put("hash_key", hash_key);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning here skips the assignment below, so extra_info stays null.
            return;
        }
        this.extra_info = extra_info;
    }

    @Override
    public String getPath() {
        return "/Tracking/InstallReferrer";
    }
}
