/*
 * Holds the single TrackingManager, an AnalyticsTracker created on first read of
 * LazyHolder.INSTANCE; callers reach trackEvent through it.
 */
package com.dranoto.sdk.tracking;

import app.tracking.AnalyticsTracker;

import android.os.Bundle;

import com.dranoto.sdk.util.DranoToSdkCommon;

public class TrackingManager extends DranoToSdkCommon {
    public static class LazyHolder {
        public static final TrackingManager INSTANCE = new AnalyticsTracker();

        private LazyHolder() {}
    }

    public void trackEvent(int type, String eventName, Bundle params) {
        throw new NullPointerException();
    }
}
