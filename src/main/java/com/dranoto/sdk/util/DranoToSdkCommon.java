/*
 * Gives each class that extends it static access to two process-wide singletons, Preferences and
 * AppData. Each one is created lazily by its own holder class when first requested. AppData holds
 * session values, such as the user token that the request classes read when they build and check
 * requests.
 */
package com.dranoto.sdk.util;

import com.dranoto.sdk.network.vo.GetGameInformation;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DranoToSdkCommon {
    public static Preferences getPreferences() {
        return Preferences.LazyHolder.INSTANCE;
    }

    public static AppData getAppData() {
        return AppData.LazyHolder.INSTANCE;
    }

    public static final class AppData {
        public static class LazyHolder {
            public static final AppData INSTANCE = new AppData();

            private LazyHolder() {}
        }

        /**
         * These fields are public and start as null until assigned elsewhere; volatile makes a
         * write on one thread visible to reads on others.
         */
        public volatile String accountId;
        public volatile String adId;
        public volatile String languageCode;
        public volatile GetGameInformation.Data gameInfo;
        public volatile String apiKey;
        public volatile String timestamp;
        public volatile String userToken;

        public String getAdId() {
            return adId;
        }

        public String getLanguageCode() {
            return languageCode;
        }

        public String getTimestamp() {
            // Computed on the first call and kept, so every later call returns that first value
            // until timestamp is reassigned.
            if (timestamp == null) {
                timestamp = String.valueOf(GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).getTimeInMillis());
            }
            return timestamp;
        }

        public String getUserToken() {
            return userToken;
        }

    }

}
