/*
 * GET request whose URL is just the base from getSetting("pang_geoip_url", NETWORK_COUNTRY), with
 * an empty path and no language query. Success is judged by HTTP status alone.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.PSRequest;

import java.util.HashMap;
import java.util.Map;

public class CountryCode extends PSRequest<CountryCode> {
    private String country;

    /**
     * The PSRequest constructor calls this. It ignores the shared map, so the only header sent is
     * this X-API-KEY.
     */
    @Override
    public void setRequestPropertyMap(Map<String, String> requestPropertyMap) {
        Map<String, String> map = new HashMap<>();
        map.put("X-API-KEY", "YOUR_GEOIP_API_KEY");
        super.setRequestPropertyMap(map);
    }

    @Override
    public String getMethod() {
        return GET;
    }

    @Override
    public void handleResponse() {
        // Must be set before super runs, so that PSRequest copies isHTTPSuccess into success
        // instead of checking the result code.
        enableMapping = false;
        super.handleResponse();
    }

    @Override
    public String getRequestBaseUrl() {
        return getSetting("pang_geoip_url", NETWORK_COUNTRY);
    }

    @Override
    public boolean isLanguageRequired() {
        return false;
    }

    @Override
    public String getPath() {
        return "";
    }

    public String getCountry() {
        return country;
    }
}
