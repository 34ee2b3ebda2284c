/*
 * Checks the SDK's channel reports, analytics events, push flags, FCM token, push notifications,
 * ad id report and Naver cafe against the stub server, reading logged events from
 * AppEventsLogger.EVENTS, FirebaseAnalytics.EVENTS and Glink's static fields. Time is moved on the
 * Robolectric main looper: clockUntil steps it a second at a time and clock jumps it, while short
 * real sleeps let server round trips finish. sent filters the recorded requests down to the
 * current player's token. Pushes are handed straight to PangSdkMessagingService.onMessageReceived,
 * and the posted notifications are read back from the shadow NotificationManager; setHour shifts
 * the default time zone to steer night-time handling.
 */
package com.dranoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.tracking.AnalyticsTracker;
import app.tracking.SessionTracker;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.dranoto.sdk.fcm.NotificationEventActivity;
import com.dranoto.sdk.fcm.OnNotificationEventListener;
import com.dranoto.sdk.fcm.PangSdkMessagingService;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.tracking.TrackingManager;
import com.dranoto.sdk.util.DranoToSdkCommon.AppData;
import com.dranoto.sdk.util.Preferences;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.naver.glink.android.sdk.Glink;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.StubServer.Recorded;

/** Channel and event tracking, push flags, FCM token, push messages, ad id, Naver cafe. */
public class TrackingPushTest extends SdkTestBase {
    static final String IN = "/Tracking/InTheChannel";
    static final String USER = "/Tracking/UserData";

    /** The game's Activity, which takes the payload of a tapped push. */
    public static class GameActivity extends Activity implements OnNotificationEventListener {
        /**
         * Payloads in the order they were delivered; tests compare the whole list to prove a tap
         * is delivered exactly once.
         */
        final List<String> received = new ArrayList<>();

        @Override
        public void onReceiveNotificationData(String data) {
            received.add(data);
        }
    }

    /**
     * result stays null until a callback runs, then holds "ok" or "code message"; the tests poll
     * for non-null.
     */
    static class Flags implements PangSdk.OnUpdatePushFlagListener {
        String result;

        @Override
        public void onSuccess() {
            result = "ok";
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            result = errorCode + " " + errorMsg;
        }
    }

    PangSdk sdk;

    @Before
    public void setUp() {
        sdk = PangSdk.getInstance();
        ((AnalyticsTracker) TrackingManager.LazyHolder.INSTANCE).sessionTracker.handler = null;
        // With no cached token, each token test starts on the path where callers are queued.
        sdk.fcmTokenHolder = null;
        PangApplication.currentComponentName = null;
        // These lists are static and live for the whole JVM; clearing them makes get(0) this
        // test's first event.
        AppEventsLogger.EVENTS.clear();
        FirebaseAnalytics.EVENTS.clear();
        // the game has set up Facebook
        FacebookSdk.setApplicationId("test-facebook-app");
        FacebookSdk.sdkInitialize(app);
    }

    @After
    public void restoreTimeZone() {
        // setHour changes the JVM-wide default zone; null restores the original default after each
        // test.
        TimeZone.setDefault(null);
    }

    /** The requests on path that carried the current player's token. */
    static List<Recorded> sent(String path) {
        // The token is read once; before any login it is null, the filter keeps nothing, and sent
        // returns an empty list.
        String token = AppData.LazyHolder.INSTANCE.userToken;
        return server.requests(path).stream().filter(r -> token != null && token.equals(r.body.get("user_token")))
                .collect(Collectors.toList());
    }

    /** Moves the clock on, a second at a time, until the condition holds; returns the time it took. */
    static long clockUntil(BooleanSupplier condition) {
        // With the paused main looper, idleFor advances uptimeMillis, so the difference is
        // simulated time: 60 one-second steps give 60000.
        long start = SystemClock.uptimeMillis();
        idleUntil(() -> {
            // Stepping one second per check keeps the measured time accurate to a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
        return SystemClock.uptimeMillis() - start;
    }

    /** Moves the clock on, then leaves any request it set off the time to arrive. */
    static void clock(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // 300 ms of real time for a request that the timers fired to reach the server and for its
        // answer to be posted; the idle then handles it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the last channel report's answer has been handled. */
    static void awaitNextReport() {
        // A queued MSG_REPORT shows that handling the last answer scheduled the next report. It is
        // called only after enterChannel, so the handler nulled in setUp has been made again.
        idleUntil(() -> ((AnalyticsTracker) TrackingManager.LazyHolder.INSTANCE).sessionTracker.handler
                .hasMessages(SessionTracker.TimerHandler.MSG_REPORT));
    }

    @Test
    public void enterChannelReportsWhileInTheForegroundUntilLeaveChannel() throws Exception {
        // The activity is set up and resumed, so the app is in the foreground, which reports need.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        logIn("channel-player");
        sdk.enterChannel("ch1");
        idleUntil(() -> sent(IN).size() == 1);
        assertEquals("ch1", sent(IN).get(0).body.get("channel"));
        // again after the server's nextsec (60 in stubs/server/settings.json)
        assertTrue(clockUntil(() -> sent(IN).size() == 2) >= 60000);
        awaitNextReport();
        // A channel change is reported at once, without waiting out the period.
        sdk.enterChannel("ch2");
        idleUntil(() -> sent(IN).size() == 3);
        assertEquals("ch2", sent(IN).get(2).body.get("channel"));
        awaitNextReport();

        // 600 seconds in the background bring no report: the timer does not run while the game is
        // paused.
        game.pause();
        clock(600);
        assertEquals(3, sent(IN).size());
        game.resume();
        // After resume, the next report waits a full period; clock(1) then shows that exactly one
        // was sent.
        assertTrue(clockUntil(() -> sent(IN).size() == 4) >= 60000);
        clock(1);
        assertEquals(4, sent(IN).size());

        // After leaving, even 600 foreground seconds send nothing more.
        sdk.leaveChannel();
        idleUntil(() -> sent("/Tracking/LeaveChannel").size() == 1);
        clock(600);
        assertEquals(4, sent(IN).size());
    }

    @Test
    public void beforeLoginTrackingAndPushFlagsAreNotSent() throws Exception {
        // Only requests made after this count are checked, since the server keeps the class's
        // earlier ones.
        int before = server.requests().size();
        Flags flags = new Flags();
        sdk.enterChannel("ch1");
        sdk.notifyLevelUp(3);
        sdk.notifyChangedCharacterName("s1", "Hero");
        sdk.updatePushFlags(true, true, flags);
        idleUntil(() -> flags.result != null);
        clock(600);

        assertEquals("1220 Empty user_token, need login", flags.result);
        // The refused update leaves the stored night flag at its default of false.
        assertFalse(sdk.getPushFlagNight());
        // Level-up analytics are held back before login too, unlike notifyEvent, which needs no
        // login.
        assertTrue(FirebaseAnalytics.EVENTS.isEmpty());
        for (Recorded r : server.requests().subList(before, server.requests().size())) {
            assertFalse(r.toString(), r.path.equals(IN) || r.path.equals(USER) || r.path.equals("/UpdatePushFlag"));
        }
    }

    @Test
    public void notifyEventGoesToFacebookAndFirebase() {
        Bundle params = new Bundle();
        params.putString("stage", "1-2");
        params.putInt("score", 300);
        params.putBoolean("boss", true);
        sdk.notifyEvent("stage_clear", params);

        // Facebook gets all three parameters, boolean included; Firebase gets the int 300 as the
        // long 300L and drops the boolean.
        AppEventsLogger.LoggedEvent fb = AppEventsLogger.EVENTS.get(0);
        assertEquals("stage_clear", fb.name);
        assertTrue(fb.parameters.getBoolean("boss"));
        FirebaseAnalytics.LoggedEvent firebase = FirebaseAnalytics.EVENTS.get(0);
        assertEquals("stage_clear", firebase.name);
        assertEquals("1-2", firebase.parameters.getString("stage"));
        assertEquals(300L, firebase.parameters.get("score"));
        assertFalse(firebase.parameters.containsKey("boss"));
    }

    @Test
    public void levelUpAndCharacterNameReachAnalyticsAndTheServer() {
        logIn("level-player");
        sdk.enterChannel("ch1");
        idleUntil(() -> sent(IN).size() == 1);
        awaitNextReport();

        sdk.notifyLevelUp(7);
        // The level maps to Facebook's fb_mobile_level_achieved with fb_level and to Firebase's
        // level_up with a long level.
        assertEquals("fb_mobile_level_achieved", AppEventsLogger.EVENTS.get(AppEventsLogger.EVENTS.size() - 1).name);
        assertEquals(7, AppEventsLogger.EVENTS.get(AppEventsLogger.EVENTS.size() - 1).parameters.getInt("fb_level"));
        FirebaseAnalytics.LoggedEvent levelUp = FirebaseAnalytics.EVENTS.get(FirebaseAnalytics.EVENTS.size() - 1);
        assertEquals("level_up", levelUp.name);
        assertEquals(7L, levelUp.parameters.getLong("level"));
        // a third of the channel period later
        long waited = clockUntil(() -> sent(USER).size() == 1);
        // 20000 is a third of the 60000 channel period; the upper bound shows the update did not
        // wait for the next channel report.
        assertTrue(waited >= 20000 && waited < 60000);
        assertEquals(Map.of("level", 7L), sent(USER).get(0).body.get("data"));

        sdk.notifyChangedCharacterName("s1", "Hero");
        // Sent without moving the clock on, so a name change is not held back the way the level
        // was.
        idleUntil(() -> sent(USER).size() == 2);
        assertEquals(Map.of("character_added", List.of("s1", "Hero")), sent(USER).get(1).body.get("data"));
    }

    @Test
    public void updatePushFlagsStoresTheNightFlagAndLetsNightPushesThrough() {
        // 23:00 local time makes the pushes below count as night pushes.
        setHour(23);
        logIn("night-player");
        push(message("title", "Raid", "content", "The raid starts"));
        // Without the night flag, a night push posts nothing.
        assertEquals(0, notifications().size());

        Flags flags = new Flags();
        sdk.updatePushFlags(true, true, flags);
        idleUntil(() -> flags.result != null);
        assertEquals("ok", flags.result);
        assertTrue(sdk.getPushFlagNight());
        // The second argument of updatePushFlags travels as allow_nighttime.
        assertEquals(true, sent("/UpdatePushFlag").get(0).body.get("allow_nighttime"));
        push(message("title", "Raid", "content", "The raid starts"));
        assertEquals(1, notifications().size());

        // a session the server does not know: its result and message
        AppData.LazyHolder.INSTANCE.userToken = "stale-token";
        Flags refused = new Flags();
        sdk.updatePushFlags(true, false, refused);
        idleUntil(() -> refused.result != null);
        assertEquals("1221 Unknown user_token, need login", refused.result);
        // A refused update keeps the stored flag from the last success.
        assertTrue(sdk.getPushFlagNight());
    }

    @Test
    public void fcmTokenAnswersQueuedReceiversThenLaterCallersAtOnce() {
        List<String> tokens = new ArrayList<>();
        sdk.requestFcmToken(tokens::add);
        sdk.requestFcmToken(tokens::add);
        // Neither call is answered synchronously while no token is cached; both are queued.
        assertTrue(tokens.isEmpty());
        idleUntil(() -> tokens.size() == 2);
        // Asserted with no idle in between: once the token is cached, a caller is answered at
        // once.
        sdk.requestFcmToken(tokens::add);

        assertEquals(3, tokens.size());
        assertNotNull(tokens.get(0));
        assertEquals(tokens.get(0), tokens.get(1));
        assertEquals(tokens.get(0), tokens.get(2));
    }

    @Test
    public void fcmTokenFailureAnswersNull() {
        FirebaseMessaging.tokenFailure = new IOException("SERVICE_NOT_AVAILABLE");
        List<String> tokens = new ArrayList<>();
        sdk.requestFcmToken(tokens::add);
        sdk.requestFcmToken(tokens::add);
        idleUntil(() -> tokens.size() == 2);
        sdk.requestFcmToken(tokens::add);
        // Reset before the asserts, so a failing assert cannot leave the failure set for later
        // tests in this JVM.
        FirebaseMessaging.tokenFailure = null;

        assertEquals(3, tokens.size());
        assertTrue(tokens.stream().allMatch(t -> t == null));
    }

    @Test
    public void pushIsPostedAndItsTapHandsThePayloadToTheGameOnce() {
        // Noon keeps both pushes out of night handling.
        setHour(12);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // With "en", the title and text come from the "en" entry of the locale JSON; the channel
        // JSON supplies the channel id "event".
        sdk.setLanguage("en");
        push(message("id", "42", "extra", "{\"gift\":1}", "channel", "{\"id\":\"event\",\"name\":\"Events\"}",
                "locale", "{\"ko\":[\"선물\",\"선물이 있어요\"],\"en\":[\"Gift\",\"A gift awaits\"]}"));
        push(message("id", "43", "extra", "{\"gift\":2}", "sortID", "1", "content", "Another gift"));
        // The game is paused before the tap, so the payload can only arrive on a later resume.
        game.pause();

        Notification n = notifications().get(0);
        assertEquals("Gift", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A gift awaits", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("event", n.getChannelId());
        assertEquals(app.getResources().getIdentifier("dranoto_sdk_push_icon", "drawable", app.getPackageName()),
                n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());

        // The intent wrapped in the notification's PendingIntent, i.e. what a tap would send.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("{\"gift\":1}", PangSdkMessagingService.getExtraPayload(tap));
        // Creating NotificationEventActivity with that intent plays the tap: click id 42 is
        // reported, and because the game is running nothing new is started.
        Robolectric.buildActivity(NotificationEventActivity.class, tap).create();
        idleUntil(() -> clicks(42) == 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        game.resume();
        // The extra pause and resume prove the payload is handed over only once.
        game.pause().resume();
        assertEquals(List.of("{\"gift\":1}"), game.get().received);
    }

    @Test
    @Config(qualifiers = "mcc997")
    public void pushWithALargeIconThatIsNoBitmapIsPostedWithoutIt() {
        setHour(12);
        push(message("title", "Raid", "content", "The raid starts"));
        assertNull(notifications().get(0).getLargeIcon());
    }

    @Test
    public void tapWithNoRunningGameLaunchesItAndReportsNoClickForId0() throws Exception {
        setHour(12);
        // Registers GameActivity as the MAIN/LAUNCHER activity, which the tap must start when no
        // game is running.
        ComponentName launcher = new ComponentName(app, GameActivity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        push(message("id", "0", "content", "Come back", "extra", "comeback"));
        // With no channel in the message, the notification uses the "dranoto" channel.
        assertEquals("dranoto", notifications().get(0).getChannelId());

        Robolectric.buildActivity(NotificationEventActivity.class,
                shadowOf(notifications().get(0).contentIntent).getSavedIntent()).create();
        // No game was running, so the tap started the launcher activity; the payload travels in
        // that intent and reaches the game on setup.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, launched.getComponent());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, launched).setup().get();
        assertEquals(List.of("comeback"), game.received);
        // clock(0) allows 300 ms for any click request to arrive, so the zero count below is
        // meaningful for id 0.
        clock(0);
        assertEquals(0, clicks(0));
    }

    @Test
    public void loginReportsTheAdId() {
        logIn("adid-player");
        // The ad id is saved after login, and the report must carry exactly that value, with
        // platform google.
        idleUntil(() -> Preferences.LazyHolder.INSTANCE.getGoogleAdId() != null);
        Recorded report = sent("/Tracking/ADID").get(0);
        assertEquals("google", report.body.get("platform"));
        assertEquals(Preferences.LazyHolder.INSTANCE.getGoogleAdId(), report.body.get("adid"));
    }

    @Test
    public void naverCafeOpensAfterInitWithTheGameInformationAndCloses() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        sdk.showNaverCafe(game);
        // Before init has finished, showNaverCafe starts nothing.
        assertFalse(Glink.started);

        // init completed: the game information from the stand-in
        new GetGameInformation().send(new Request.OnRequestListener<GetGameInformation>() {
            @Override
            public void onSuccess(GetGameInformation r) {
                AppData.LazyHolder.INSTANCE.gameInfo = r.getData();
            }

            @Override
            public void onError(GetGameInformation r) {
            }
        });
        idleUntil(() -> AppData.LazyHolder.INSTANCE.gameInfo != null);
        // 2 marks init as done, standing in for the init flow this test skips.
        sdk.initState = 2;
        sdk.setLanguage("en");
        sdk.showNaverCafe(game);
        sdk.setNaverCafeWidgetStartPosition(true, 3);

        // All these values come from the game information the server returned.
        assertEquals("stub-naver-client-id", Glink.cafeClientId);
        assertEquals("stub-naver-client-secret", Glink.cafeClientSecret);
        assertEquals(12345, Glink.cafeId);
        assertEquals("stub-consumer-key", Glink.globalClientId);
        assertEquals("stub-consumer-secret-key", Glink.globalClientSecret);
        assertEquals(100, Glink.communityNo);
        assertEquals(200, Glink.loungeNo);
        assertTrue(Glink.channelChangeable);
        // The channel code follows the language, and changing the language while open switches it,
        // as "ja" does next.
        assertEquals("en_channel", Glink.channelCode);
        assertTrue(Glink.started);
        assertTrue(Glink.widgetVisible);
        assertEquals(3, Glink.widgetStartPosition);
        sdk.setLanguage("ja");
        assertEquals("ja_channel", Glink.channelCode);

        sdk.hideNaverCafe(game);
        assertFalse(Glink.started);
        assertTrue(Glink.widgetStopped);
        sdk.setLanguage("ko");
        // Once hidden, a language change no longer reaches Glink.
        assertEquals("ja_channel", Glink.channelCode);
    }

    /** Sets the device's time zone so that it is now the given hour there. */
    static void setHour(int hour) {
        // The offset from UTC that makes it now the given hour: at 20:00 UTC, hour 23 gives
        // floorMod(3, 24) = 3, i.e. +3 hours; hour 12 gives floorMod(-8, 24) = 16, which is over
        // 12 and becomes -8 hours. Offsets therefore stay within -11 to +12.
        int shift = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        TimeZone.setDefault(new SimpleTimeZone((shift > 12 ? shift - 24 : shift) * 3600000, "test"));
    }

    /**
     * Takes keys and values alternately, all as strings; an odd count throws on pairs[i + 1].
     */
    static Bundle message(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    static void push(Bundle data) {
        // Each push gets a fresh, created service and is delivered directly, as FCM would deliver
        // it.
        Robolectric.buildService(PangSdkMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static long clicks(int id) {
        // The id is compared as a Long, matching how numbers appear in the recorded bodies (as the
        // 7L level check shows); an Integer would never be equal.
        return server.requests("/Tracking/PushClicked").stream().filter(r -> Long.valueOf(id).equals(r.body.get("id"))).count();
    }
}
