package app.tracking;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.tracking.TrackingManager;

/**
 * Routes SDK events to Facebook and Firebase by event type.
 */
public class AnalyticsTracker extends TrackingManager {
    public final SessionTracker sessionTracker = new SessionTracker();

    @Override
    public void trackEvent(int i, String str, Bundle bundle) {
        Bundle bundle2 = null;
        // Type 0 goes to both services, 2 to Facebook only, 1 to Firebase only.
        boolean z = i == 0 || i == 2;
        if (z && FacebookSdk.isInitialized()) {
            AppEventsLogger.newLogger(PangApplication.getApplication()).logEvent(str, bundle);
        }
        boolean z2 = i == 0 || i == 1;
        if (z2) {
            // Only String and Integer values are copied, with Integers widened to long; other
            // types are dropped. A null bundle is passed on as null.
            if (bundle != null) {
                bundle2 = new Bundle();
                for (String str2 : bundle.keySet()) {
                    Object obj = bundle.get(str2);
                    if (obj instanceof String) {
                        bundle2.putString(str2, (String) obj);
                    } else if (obj instanceof Integer) {
                        bundle2.putLong(str2, (long) ((Integer) obj).intValue());
                    }
                }
            }
            // Firebase failures are logged and swallowed, so tracking never throws.
            try {
                FirebaseAnalytics.getInstance(PangApplication.getApplication()).logEvent(str, bundle2);
            } catch (Exception e) {
                Log.e("TrackingManager", "firebase custom logEvent exception " + str);
                e.printStackTrace();
            }
        }
    }
}
