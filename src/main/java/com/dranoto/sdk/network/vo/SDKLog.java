/*
 * POST to "/SDKLog" that sends one log string together with a device_uuid field. Builder assembles
 * that string as JSON text: FLAG, TAG and package are set first, callers add keys, and build
 * stamps the time and wraps the text in a new SDKLog. It adds no language query and makes no
 * user-token check.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class SDKLog extends PSRequest<SDKLog> {

    /**
     * Filled from AppData's getTimestamp, whatever the field's name suggests.
     */
    @Param
    private String device_uuid = getAppData().getTimestamp();
    @Param
    private String log;

    public SDKLog(String log) {
        this.log = log;
    }

    @Override
    public boolean isLanguageRequired() {
        return false;
    }

    @Override
    public String getPath() {
        return "/SDKLog";
    }

    /**
     * Each Builder owns one JSONObject. put overwrites a key that is already there, so a later put
     * wins.
     */
    public static class Builder {

        private JSONObject obj;

        /**
         * A JSONException here is printed, and the Builder keeps whatever keys were added before
         * it.
         */
        public Builder(int flag, String tag) {
            obj = new JSONObject();
            try {
                obj.put("FLAG", flag)
                        .put("TAG", tag)
                        .put("package", PangApplication.getPangAppId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Any JSONException is silently dropped, and the Builder is still returned so calls can be
         * chained.
         */
        public Builder put(String key, int val) {
            try {
                obj.put(key, val);
            } catch (JSONException e) {
            }
            return this;
        }

        public Builder put(String key, String val) {
            try {
                obj.put(key, val);
            } catch (JSONException e) {
            }
            return this;
        }

        public Builder put(String key, boolean val) {
            try {
                obj.put(key, val);
            } catch (JSONException e) {
            }
            return this;
        }

        /**
         * Writes "time" last, so it replaces any "time" a caller added. It is formatted as
         * HH:mm:ss in Asia/Seoul, for example "14:05:09". The object is then turned into the log
         * string.
         */
        public SDKLog build() {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                obj.put("time", sdf.format(GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).getTime()));
            } catch (JSONException e) {
            }
            return new SDKLog(obj.toString());
        }
    }
}
