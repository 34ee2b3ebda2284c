package com.dranoto.sdk.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.util.Preferences;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FCM을 수신하기 위한 서비스 클래스 입니다.
 */
public final class PangSdkMessagingService extends FirebaseMessagingService {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewToken(String token) {
    }

    /**
     * FCM PUSH 메시지를 수신하는 콜백입니다.
     *
     * @param remoteMessage FCM로부터 수신된 메시지
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("PangGameFirebaseMessagi", "onMessageReceived");

        // With night push off, messages arriving from 21:00 through 07:59 local time are dropped.
        // For example, 07:59 is dropped and 08:00 is shown.
        if (!Preferences.isPushNightEnabled()) {
            final int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hourOfDay >= 21 || hourOfDay < 8) {
                Log.d("PangGameFirebaseMessagi", "Received a message but ignored it because it was night.");
                return;
            }
        }

        final Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            String title = data.get("title");
            String content = data.get("content");

            final PangSdk pangSdk = PangSdk.getInstance();
            final String language = pangSdk.getLanguage();

            // "locale" maps language codes to [title, content], e.g. {"ko":["T","C"]}. An entry
            // with fewer than two items drops the message. A missing language key or bad JSON
            // throws, is ignored, and keeps the plain title and content.
            final String locale = data.get("locale");
            if (locale != null) {
                try {
                    final JSONArray jsonArray = new JSONObject(locale).getJSONArray(language);
                    if (jsonArray.length() >= 2) {
                        title = jsonArray.optString(0);
                        content = jsonArray.optString(1);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                }
            }

            // A message without content is never shown. An empty title falls back to the app
            // label.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            if (TextUtils.isEmpty(title)) {
                title = (String) getApplicationInfo().loadLabel(getPackageManager());
            }

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            final Notification.Builder notificationBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = null;
                String channelName = null;
                try {
                    // A missing or malformed "channel" throws and is ignored, which leads to the
                    // default channel below.
                    final JSONObject channelObject = new JSONObject(data.get("channel"));
                    channelId = channelObject.optString("id");
                    channelName = channelObject.optString("name");
                } catch (Exception ignored) {
                }
                // An empty id or name, or any casing of "dranoto", maps to the "dranoto" channel
                // with the default localized name.
                if (TextUtils.isEmpty(channelId)
                        || TextUtils.isEmpty(channelName)) {
                    channelId = "dranoto";
                    channelName = getString(R.string.default_notification_channel_name);
                } else if ("dranoto".equalsIgnoreCase(channelId)) {
                    channelId = "dranoto";
                    channelName = getString(R.string.default_notification_channel_name);
                }
                // The channel is created only once. An existing channel is left unchanged,
                // including its name and importance.
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    notificationManager.createNotificationChannel(
                            new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
                }
                notificationBuilder = new Notification.Builder(this, channelId);
            } else {
                notificationBuilder = new Notification.Builder(this);
            }

            // "extra" and "id" travel to NotificationEventActivity under the keys it reads.
            final Intent intent = new Intent(this, NotificationEventActivity.class);
            final String extraPayload = data.get("extra");
            if (extraPayload != null) {
                intent.putExtra("com.dranoto.sdk.EXTRA_PAYLOAD", extraPayload);
            }
            final String id = data.get("id");
            if (id != null) {
                intent.putExtra("id", id);
            }
            // sortID is used as the notification id. A missing or non-numeric value gives 0, and a
            // message with the same id replaces the one already shown.
            int sortId = 0;
            try {
                String sortIdString = data.get("sortID");
                if (sortIdString != null) {
                    sortId = Integer.parseInt(sortIdString);
                }
            } catch (Exception ignored) {
            }
            // The notification id is also the request code, so each notification shown keeps its
            // own PendingIntent and extras; FLAG_UPDATE_CURRENT gives a replacing message's extras
            // to the one it replaces. From API 31 the intent must state its mutability.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, sortId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, null);
            final Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(content);
            notificationBuilder.setContentText(content)
                    .setContentTitle(title)
                    .setStyle(bigTextStyle)
                    .setShowWhen(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true);
            if (pendingIntent != null) {
                notificationBuilder.setContentIntent(pendingIntent);
            }
            // Looked up by name so the host app can supply its own icon. A result of 0 means not
            // found, and the app icon is used instead.
            int smallIconId = getResources().getIdentifier("dranoto_sdk_push_icon", "drawable", getPackageName());
            if (smallIconId == 0) {
                smallIconId = getApplicationInfo().icon;
            }
            notificationBuilder.setSmallIcon(smallIconId);
            // Used only when present and a bitmap drawable; any other drawable type (a vector, a
            // shape) is left out.
            final int largeIconId = getResources().getIdentifier("dranoto_sdk_push_icon_large", "drawable", getPackageName());
            if (largeIconId > 0) {
                final Drawable largeIcon = getResources().getDrawable(largeIconId);
                if (largeIcon instanceof BitmapDrawable) {
                    notificationBuilder.setLargeIcon(((BitmapDrawable) largeIcon).getBitmap());
                }
            }

            // A failure to post is logged and not rethrown.
            try {
                notificationManager.notify(sortId, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("PangGameFirebaseMessagi", "onMessageReceived: data is null");
        }
    }

    /**
     * Notification 인텐트의 확장 페이로드를 가져오기 위한 메소드입니다.
     * <p>
     * <pre>
     *     // 푸시 클릭 등과 같은 이벤트를 받을 수 있는 액티비티의 <code>onResume</code> 에서 호출합니다.
     *     public void onResume() {
     *         super.onResume();
     *         // notification 이벤트를 전달받기 위해서 페이로드 값을 가져옵니다.
     *         String extraPayload = getExtraPayload(this);
     *         if (!TextUtils.isEmpty(extraPayload)) {
     *             // 페이로드가 있을 경우 처리합니다.
     *         }
     *     }
     * </pre>
     *
     * @param activity {@link NotificationEventActivity} 액티비티를 실행시킨 인텐트를 가진 액티비티
     * @see #getExtraPayload(Intent)
     */
    @Deprecated
    public static String getExtraPayload(Activity activity) {
        // Reads the payload from the intent that started the activity.
        return getExtraPayload(activity.getIntent());
    }

    /**
     * Notification 인텐트의 확장 페이로드를 가져오기 위한 메소드입니다.
     * 푸시 클릭 등의 이벤트를 받을 수 있는 액티비티가 실행된 인텐트를 파라미터로 입력합니다.
     * <p>
     * <pre>
     *     public class MainActivity extends AppCompatActivity {
     *
     *         public void onResume() {
     *             super.onResume();
     *             // notification 이벤트를 전달받기 위해서 페이로드 값을 가져옵니다.
     *             String extraPayload = PangSdkMessagingService.getExtraPayload(getIntent());
     *             if (!TextUtils.isEmpty(extraPayload)) {
     *                 // 페이로드가 있을 경우 처리합니다.
     *             }
     *         }
     *	 }
     * </pre>
     *
     * @param intent {@link NotificationEventActivity} 액티비티를 실행시킨 인텐트
     * @see #getExtraPayload(Activity)
     */
    @Deprecated
    public static String getExtraPayload(Intent intent) {
        // Null when the push carried no "extra" value.
        return intent.getStringExtra("com.dranoto.sdk.EXTRA_PAYLOAD");
    }
}
