/*
 * Wraps the app's private SharedPreferences file named config through one lazily created instance.
 * Its typed getters have fixed defaults: null for the language and ad id, true for push receive,
 * and false for night push.
 */
package com.dranoto.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranoto.sdk.PangApplication;

public final class Preferences {
    public static class LazyHolder {
        public static final Preferences INSTANCE = new Preferences();

        private LazyHolder() {}
    }

    public final SharedPreferences prefs;

    public Preferences() {
        // The file is opened right here, so PangApplication.getApplication() must return the
        // application when LazyHolder is first touched.
        prefs = PangApplication.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public boolean setLoginType(final int loginType) {
        SharedPreferences.Editor editor = prefs.edit().putInt("login_type", loginType);
        // commit writes synchronously and reports success; if it fails, the same edit is queued
        // with apply and false is returned.
        if (editor.commit()) {
            return true;
        } else {
            editor.apply();
            return false;
        }
    }

    public String getLanguageCode() {
        return prefs.getString("language_code", null);
    }


    public String getGoogleAdId() {
        return prefs.getString("google_ad_id", null);
    }

    public boolean isPushReceiveEnabled() {
        return prefs.getBoolean("push_receive", true);
    }

    public static boolean isPushNightEnabled() {
        return LazyHolder.INSTANCE.prefs.getBoolean("push_receive_night", false);
    }
}
