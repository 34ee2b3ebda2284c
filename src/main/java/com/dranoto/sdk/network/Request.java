/*
 * Base for the SDK's network requests. It holds a per-request header map, the HTTP method (POST
 * unless overridden) and response fields such as responseCode, isHTTPSuccess and resultString.
 * Subclasses must supply buildUrl. They may override decodeResponse and handleResponse, which do
 * nothing here.
 */
package com.dranoto.sdk.network;

import android.os.AsyncTask;

import com.dranoto.sdk.network.annotations.IgnoreMapping;

import java.util.HashMap;
import java.util.Map;

public abstract class Request extends Constants.URL {

    public static String GET = "GET";
    public static String POST = "POST";

    @IgnoreMapping
    public AsyncTask task;

    @IgnoreMapping
    private Map<String, String> requestPropertyMap;
    @IgnoreMapping
    private boolean isPostExecuted;

    @IgnoreMapping
    public volatile boolean isCanceled;
    @IgnoreMapping
    public boolean isHTTPSuccess;
    @IgnoreMapping
    public int responseCode = -1;
    @IgnoreMapping
    public boolean isResponsed;
    @IgnoreMapping
    public String resultString;

    /**
     * PSRequest.handleResponse reads this flag. When true, success comes from the result code and
     * message. When false, it comes only from isHTTPSuccess.
     */
    @IgnoreMapping
    public boolean enableMapping = true;

    public interface OnRequestListener<T extends Request> {
        void onSuccess(final T request);

        void onError(final T request);
    }

    public abstract String buildUrl();

    public String getMethod() {
        return POST;
    }

    /**
     * Copies the entries into a new HashMap, so later changes to the caller's map, such as
     * PSRequest's shared static map, do not reach this request.
     */
    public void setRequestPropertyMap(Map<String, String> requestPropertyMap) {
        HashMap<String, String> map = new HashMap<>();
        this.requestPropertyMap = map;
        map.putAll(requestPropertyMap);
    }

    public Map<String, String> getRequestPropertyMap() {
        return requestPropertyMap;
    }

    public void decodeResponse(String response) {
    }

    public void handleResponse() {
    }

    public void markPostExecuted() {
        isPostExecuted = true;
    }
}
