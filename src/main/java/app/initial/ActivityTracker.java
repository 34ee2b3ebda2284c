/*
 * Tracks the foreground activity in the shared PangApplication.currentComponentName field and
 * passes a stored notification event to a resumed activity that can take it. Resume always
 * overwrites the field. Destroy clears it only when the destroyed activity's class matches the one
 * recorded, so an older activity finishing after a newer one has resumed leaves the newer entry in
 * place.
 */
package app.initial;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.fcm.OnNotificationEventListener;
import com.dranoto.sdk.util.Preferences;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if( PangApplication.currentComponentName == null )  return;
        if( activity.getComponentName().getClassName().equals(PangApplication.currentComponentName.getClassName()) ) {
            PangApplication.currentComponentName = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PangApplication.currentComponentName = activity.getComponentName();
        // 저장된 알림 이벤트가 있으면 한 번만 전달한다.
        String extraNotificationEvent = Preferences.LazyHolder.INSTANCE.prefs.getString("extra_notification_event", null);
        // The key is cleared before the callback runs, so the event reaches one activity only. A
        // resumed activity that is not a listener leaves the event stored for a later one.
        if( extraNotificationEvent != null && (activity instanceof OnNotificationEventListener) ) {
            Preferences.LazyHolder.INSTANCE.prefs.edit().putString("extra_notification_event", null).apply();
            ((OnNotificationEventListener) activity).onReceiveNotificationData(extraNotificationEvent);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

}
