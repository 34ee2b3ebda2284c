/*
 * Routes tracked events to Facebook App Events, Firebase Analytics or both, chosen by type. Type 0
 * goes to both, 1 to Firebase only, and 2 to Facebook only, with Facebook used only when its SDK
 * is initialized. Any other type is dropped.
 */
package app.tracking;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.tracking.TrackingManager;

public class AnalyticsTracker extends TrackingManager {
    public final SessionTracker sessionTracker = new SessionTracker();

    @Override
    public void trackEvent(int type, String eventName, Bundle params) {
        Bundle firebaseParams = null;
        if ((type == 0 || type == 2) && FacebookSdk.isInitialized()) {
            AppEventsLogger.newLogger(PangApplication.getApplication()).logEvent(eventName, params);
        }
        if (type == 0 || type == 1) {
            if (params != null) {
                // Firebase gets a copy holding only String and Integer values, with each Integer
                // widened to long. Example: level 5 as Integer and score 1.5 as Double gives a
                // bundle with only level=5L. Null params reach Firebase as a null bundle.
                firebaseParams = new Bundle();
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    if (value instanceof String) {
                        firebaseParams.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        firebaseParams.putLong(key, ((Integer) value).intValue());
                    }
                }
            }
            try {
                FirebaseAnalytics.getInstance(PangApplication.getApplication()).logEvent(eventName, firebaseParams);
            } catch (Exception e) {
                Log.e("TrackingManager", "firebase custom logEvent exception " + eventName);
                e.printStackTrace();
            }
        }
    }
}
