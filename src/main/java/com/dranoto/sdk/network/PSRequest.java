package com.dranoto.sdk.network;

import app.billing.onestore.BillingUtils;

import android.os.AsyncTask;

import com.dranoto.sdk.LanguageUtil;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.util.DranoToSdkCommon;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for SDK API calls. Each concrete request names itself as T, so listeners get the concrete
 * type back.
 */
public abstract class PSRequest<T extends Request> extends Request {
    private static final String TAG = "PSRequest";
    private static final int SUCCESS_CODE = 1;

    /**
     * Default headers shared by every request. They are filled once when the class loads and then
     * copied into each request.
     */
    private static volatile Map<String, String> sRequestPropertyMap = new HashMap<>();

    static {
        sRequestPropertyMap.put("Content-Type", "application/json; charset=utf-8");
        DranoToSdkCommon.AppData appData = DranoToSdkCommon.AppData.LazyHolder.INSTANCE;
        // The API key is read from the string resource "dranoto_api_key" only when AppData has
        // none yet. The loaded value is stored back in AppData.
        if (appData.apiKey == null) {
            appData.apiKey =
                    BillingUtils.getStringResource(PangApplication.getApplication(), "dranoto_api_key");
        }
        sRequestPropertyMap.put("X-API-KEY", appData.apiKey);
        sRequestPropertyMap.put("SDK-BUILD-VERSION", "0.4.94");
    }

    /**
     * Stays -1 until the body sets it, so a response with no result counts as a failure.
     */
    public int result = -1;
    public boolean success;
    public String message;

    public abstract static class InvalidValueCheckClass extends DranoToSdkCommon {

    }

    /**
     * Goes through the overridable setRequestPropertyMap so a subclass can send other headers, as
     * CountryCode does.
     */
    public PSRequest() {
        setRequestPropertyMap(sRequestPropertyMap);
    }

    @Override
    public void decodeResponse(String response) {
        try {
            response = URLDecoder.decode(response, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true stops send before any task starts. The override must then tell the
     * listener itself.
     */
    public boolean checkBeforeRequest(OnRequestListener<T> listener) {
        return false;
    }

    public void send(OnRequestListener<T> listener) {
        if (checkBeforeRequest(listener)) {
            return;
        }

        if (sRequestPropertyMap != null && sRequestPropertyMap.size() != 0) {
            // Only a class that extends PSRequest<X> directly has a ParameterizedType here. A
            // subclass of a subclass fails this cast with ClassCastException.
            Type type = getClass().getGenericSuperclass();
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            String className = ((Class<?>) types[0]).getName();
            for (String key : sRequestPropertyMap.keySet()) {
                String value = sRequestPropertyMap.get(key);
            }
        }

        // Runs on the shared pool executor so several requests can be in flight at once.
        task = new API.RequestAsync<T>((T) this, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract String getPath();

    public boolean isLanguageRequired() {
        return true;
    }

    /**
     * Final, so subclasses shape the URL only through getRequestBaseUrl, getPath and
     * isLanguageRequired. For example, base plus "/Login" gives base + "/Login?language=xx".
     */
    @Override
    public final String buildUrl() {
        String url = getRequestBaseUrl() + getPath();
        if (isLanguageRequired()) {
            String language = PangSdk.getInstance().getLanguage();
            // Falls back to the device language when the SDK has none set.
            url += "?language=" + (language == null ? LanguageUtil.getLanguageFormDevice() : language);
        }

        return url;
    }

    @Override
    public void handleResponse() {
        // With mapping on, success comes from the body's result code, not from the HTTP status.
        if (enableMapping) {
            success = (SUCCESS_CODE == result);
            // a success code is rejected when the extra check applies; a failure code needs a message
            if ((success && isExtraCheckNeeded()) || (SUCCESS_CODE != result && null == message)) {
                // Clearing isHTTPSuccess as well keeps both flags in agreement.
                isHTTPSuccess = false;
                success = false;
            }
        } else {
            // Without mapping, only the HTTP status decides.
            success = isHTTPSuccess;
        }

        String urlStr = buildUrl();
        String responseStr = resultString;
    }

    /**
     * Hook for subclasses. Returning true turns a success code into a failure.
     */
    public boolean isExtraCheckNeeded() {
        return false;
    }

    public String getRequestBaseUrl() {
        return Constants.URL.getBaseUrl();
    }

    public DranoToSdkCommon.AppData getAppData() {
        return DranoToSdkCommon.AppData.LazyHolder.INSTANCE;
    }
}
