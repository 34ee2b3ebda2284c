/*
 * Handles a tap on an SDK push notification. It reports an open event and sends a click record
 * when the intent carries a positive numeric id. It stores the extra payload in preferences under
 * extra_notification_event and launches the app's launch activity when PangApplication reports no
 * current component. Then it closes itself.
 */
package com.dranoto.sdk.fcm;

import app.initial.BaseActivity;

import android.os.Bundle;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.network.vo.PushClicked;
import com.dranoto.sdk.util.Preferences;

/**
 * FCM 이벤트를 랜딩하기 위한 액티비티 클래스입니다.
 */
public final class NotificationEventActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PangSdk.getInstance().notifyEvent("open_from_notification", null);

        final String payload = PangSdkMessagingService.getExtraPayload(this);
        final String idString = getIntent().getStringExtra("id");
        // A missing or non-numeric id leaves -1, so no click is sent.
        int id = -1;
        try {
            id = Integer.parseInt(idString);
        } catch (Exception ignored) {
        }
        if (id > 0) {
            new PushClicked(id).send(null);
        }
        Preferences.LazyHolder.INSTANCE.prefs.edit().putString("extra_notification_event", payload).apply();
        if (PangApplication.getCurrentComponentName() == null) {
            try {
                startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
