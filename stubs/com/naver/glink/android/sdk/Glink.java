// Stand-in for the Naver cafe SDK's com.naver.glink.android.sdk.Glink: the in-game Naver cafe
// ("PLUG") screen and its widget. Nothing is drawn; every call is kept in the public static
// fields below so a test or a run can read them (and reset them):
//   cafe (init):          cafeClientId, cafeClientSecret, cafeId
//   global (initGlobal):  globalClientId, globalClientSecret, communityNo, loungeNo
//   channelCode, channelChangeable
//   started               true after startHome on an initialised SDK, false again after stop
//   stopped               true after stop (the listener's onSdkStopped is called when the home
//                         was started)
//   widgetStopped         true after stopWidget
//   widgetVisible, widgetStartPosition (setWidgetStartPosition)
//   stoppedListener       the listener given to setOnSdkStoppedListener
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Context;

public final class Glink {
    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    public static volatile String cafeClientId;
    public static volatile String cafeClientSecret;
    public static volatile int cafeId;
    public static volatile String globalClientId;
    public static volatile String globalClientSecret;
    public static volatile int communityNo;
    public static volatile int loungeNo;
    public static volatile String channelCode;
    public static volatile boolean channelChangeable;
    public static volatile boolean started;
    public static volatile boolean stopped;
    public static volatile boolean widgetStopped;
    public static volatile boolean widgetVisible;
    public static volatile int widgetStartPosition;
    public static volatile OnSdkStoppedListener stoppedListener;

    private Glink() {
    }

    public static void init(Activity activity, String clientId, String clientSecret, int cafeId) {
        Glink.cafeClientId = clientId;
        Glink.cafeClientSecret = clientSecret;
        Glink.cafeId = cafeId;
    }

    public static void initGlobal(Activity activity, String clientId, String clientSecret, int communityNo,
            int loungeNo) {
        Glink.globalClientId = clientId;
        Glink.globalClientSecret = clientSecret;
        Glink.communityNo = communityNo;
        Glink.loungeNo = loungeNo;
    }

    public static void setChannelChangeable(Activity activity, boolean changeable) {
        channelChangeable = changeable;
    }

    public static void setChannelCode(String code) {
        channelCode = code;
    }

    public static void setOnSdkStoppedListener(OnSdkStoppedListener listener) {
        stoppedListener = listener;
    }

    /** Opens the cafe home; ignored until init or initGlobal has been called. */
    public static void startHome(Activity activity) {
        if (cafeId == 0 && communityNo == 0) {
            return;
        }
        // Only flags change here; the Naver cafe SDK opens its PLUG screen over the activity.
        started = true;
        stopped = false;
    }

    public static void setWidgetStartPosition(Context context, boolean visible, int position) {
        widgetVisible = visible;
        widgetStartPosition = position;
    }

    public static void stop(Activity activity) {
        boolean wasStarted = started;
        started = false;
        stopped = true;
        OnSdkStoppedListener listener = stoppedListener;
        if (wasStarted && listener != null) {
            listener.onSdkStopped();
        }
    }

    public static void stopWidget(Activity activity) {
        // Only flagged here; the real SDK takes its widget off the screen.
        widgetStopped = true;
    }
}
