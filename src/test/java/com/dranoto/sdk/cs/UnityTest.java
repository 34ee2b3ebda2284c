/*
 * Drives PangSdkUnity the way a Unity game does and checks each reply it posts through
 * UnityPlayer.UnitySendMessage, recorded in UnityPlayer.MESSAGES. Each test sets a fresh activity
 * as UnityPlayer.currentActivity and calls SDK methods; reply waits for the message of one
 * callback method and removes it, so the same method can be answered several times in a test. The
 * billing calls launch GooglePurchaseActivity, which the test runs by hand. A final test checks
 * SmartDLClient's disk, locale and carrier helpers against Robolectric's StatFs and
 * TelephonyManager shadows.
 */
package com.dranoto.sdk.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import app.customerservice.impl.CustomerServiceFragment;
import app.login.LoginFragment;

import com.android.vending.billing.PlayBillingService;
import com.dranoto.sdk.PangSdkUnity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.billing.playstore.GooglePurchaseActivity;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.naver.glink.android.sdk.Glink;
import com.nhn.smartdl.SmartDLClient;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import server.StubServer;

/**
 * PangSdkUnity as Unity calls it, on UnityPlayer.currentActivity, answered through
 * UnityPlayer.UnitySendMessage (the game has no pgmp data and no Naver cafe id); SmartDLClient's utilities.
 */
public class UnityTest extends CsUnityBase {
    /**
     * JSON reply for a success that carries no data.
     */
    static final String OK = "{\"success\":true,\"errorCode\":0}";

    Activity activity;
    PangSdkUnity unity;

    @BeforeClass
    public static void settings() throws Exception {
        // Runs once for the class; the game info served omits the two keys named, which is why the
        // Naver cafe button is expected to be hidden later.
        serveGameInfoWithout("pgmp", "naver/cafe_id");
    }

    @Before
    public void unity() {
        // MESSAGES is static, so it is emptied before each test to drop replies from earlier
        // tests.
        UnityPlayer.MESSAGES.clear();
        UnityPlayer.currentActivity = activity = game();
        unity = PangSdkUnity.getInstance();
        // Every reply must be addressed to this object name; reply asserts it.
        unity.setCallbackObjectName("PangSdk");
    }

    /** The next message Unity gets on this method (taken off the list). */
    static String reply(String method) {
        // Waits until a message for the method has arrived, then takes the oldest one and removes
        // it, so a second reply on the same method returns the next message.
        idleUntil(() -> UnityPlayer.MESSAGES.stream().anyMatch(m -> m.method.equals(method)));
        UnityPlayer.Message message = UnityPlayer.MESSAGES.stream().filter(m -> m.method.equals(method)).findFirst().get();
        UnityPlayer.MESSAGES.remove(message);
        assertEquals("PangSdk", message.gameObject);
        return message.message;
    }

    /** Makes a billing call, runs the billing screen it starts as Android would; Unity's reply. */
    String billing(Runnable call, String method) {
        call.run();
        // Robolectric records the started Intent without running the activity, so the test builds
        // GooglePurchaseActivity from that Intent itself, and the activity then posts the reply.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GooglePurchaseActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(GooglePurchaseActivity.class, intent).setup();
        return reply(method);
    }

    @Test
    public void initLoginScreensLogoutAndWithdrawAnswerUnity() {
        // Permissions are granted before init so that the checks made during init pass.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "com.android.vending.BILLING",
                "android.permission.POST_NOTIFICATIONS");
        unity.init();
        agreeTerms(activity);
        assertEquals(OK, reply("OnInit"));

        unity.login();
        // Closing the login screen without signing in is answered on OnClosedLoginUI with a plain
        // success.
        click(activity, R.id.btnClose);
        assertEquals(OK, reply("OnClosedLoginUI"));
        unity.login();
        assertTrue(top(activity) instanceof LoginFragment);
        signInWithGoogle(activity);
        assertTrue(unity.isLogged());
        // The token sent on OnLogin must equal the userToken now stored in the SDK's app data.
        assertEquals("{\"success\":true,\"data\":\"" + DranoToSdkCommon.getAppData().userToken + "\",\"errorCode\":0}",
                reply("OnLogin"));

        // The UI callback is enabled before the screen opens; the first OnSDKUICallback reply is a
        // success when the screen shows, and the second is success false when the last SDK screen
        // is gone.
        unity.enableSDKUICallback();
        unity.showCustomerServiceCenter();
        assertEquals(OK, reply("OnSDKUICallback"));
        assertEquals(View.GONE, top(activity).getView().findViewById(R.id.btnNaverCafe).getVisibility());
        // Opening the notices ends in the network error dialog here, read from its title.
        click(activity, R.id.btnNotices);
        assertEquals(activity.getString(R.string.dialog_network_error_title), text(activity, R.id.title));
        // The first back key closes only that dialog and leaves the customer service screen on
        // top; the second closes the screen.
        assertTrue(unity.handleBackKeyEvent());
        assertTrue(top(activity) instanceof CustomerServiceFragment);
        assertTrue(unity.handleBackKeyEvent());
        assertEquals("{\"success\":false,\"errorCode\":0}", reply("OnSDKUICallback"));

        unity.logout();
        assertEquals(OK, reply("OnLogout"));
        assertFalse(unity.isLogged());
        // After logout, withdraw is refused with 1220 and the message shown.
        unity.withdraw(false);
        assertEquals("{\"success\":false,\"errorCode\":1220,\"errorMessage\":\"Empty user_token, need login\"}",
                reply("OnWithdraw"));
        unity.login();
        signInWithGoogle(activity);
        reply("OnLogin");
        // A successful withdraw with false is answered on OnWithdraw and then on OnLogout, showing
        // the session is ended as well.
        unity.withdraw(false);
        assertEquals(OK, reply("OnWithdraw"));
        assertEquals(OK, reply("OnLogout"));
    }

    @Test
    public void billingCallsAnswerUnity() {
        // The host binds the Play billing service (its stand-in), as GoogleBillingTest does.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingService.BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayBillingService"), new PlayBillingService(app));
        // A null third argument to purchase is refused with error 2 before any purchase.
        assertEquals("{\"success\":false,\"errorCode\":2,\"errorMessage\":\"Parameter is null\"}",
                billing(() -> unity.purchase("gem10", "order-1", null), "OnPurchase"));
        assertEquals("{\"success\":false,\"errorCode\":12,\"errorMessage\":\"Invalid product id\"}",
                billing(() -> unity.consume("gem10", "order-1"), "OnConsume"));
        assertEquals("{\"success\":true,\"errorCode\":0}", billing(() -> unity.queryConsumable(), "OnQueryConsumable"));
        // Of the two ids asked for, only gem_100 comes back in data, with its price text, amount
        // and currency.
        assertEquals("{\"success\":true,\"data\":[{\"productID\":\"gem_100\",\"price\":\"₩1,200\",\"amount\":1200,"
                + "\"currency\":\"KRW\"}],\"errorCode\":0}",
                billing(() -> unity.queryProducts(new String[] {"gem_100", "gem10"}), "OnQueryProducts"));

        // A bare product id where a JSON array is expected gives error 4 without a billing screen,
        // so the reply is read directly.
        unity.queryProducts("gem10");
        assertEquals("{\"success\":false,\"errorCode\":4,\"errorMessage\":"
                + "\"products parameter error. (null or empty or json parsing)\"}", reply("OnQueryProducts"));
    }

    @Test
    public void aBadConsumeJsonAnswersErrorCode13() {
        // A cut-off JSON array makes consume answer error 13.
        unity.consume("[{\"productID\":");
        assertEquals("{\"success\":false,\"errorCode\":13,\"errorMessage\":\"json exception consume parameter.\"}",
                reply("OnConsume"));
    }

    static StubServer.Recorded request(String path) {
        // Waits for the first request on the path and returns that earliest one.
        idleUntil(() -> !server.requests(path).isEmpty());
        return server.requests(path).get(0);
    }

    @Test
    public void gameCallsAndGettersReachTheSdk() {
        init(activity);
        unity.login();
        signInWithGoogle(activity);
        // Cleared after sign-in so that only the events of the calls below are compared.
        FirebaseAnalytics.EVENTS.clear();

        unity.updatePushNight(true);
        assertEquals("{\"success\":true,\"data\":true,\"errorCode\":0}", reply("OnUpdatePushNight"));
        assertTrue(unity.isPushNight());
        unity.setLanguage("ja");
        assertEquals("ja", unity.getLanguage());
        assertEquals("KR", unity.getNetworkCountryCode());
        unity.enterChannel("channel-1");
        // The channel given to enterChannel is sent in the body of the InTheChannel tracking
        // request.
        assertEquals("channel-1", request("/Tracking/InTheChannel").body.get("channel"));
        unity.notifyChangedCharacterName("server-1", "Hero");
        assertTrue(request("/Tracking/UserData").raw.contains("Hero"));
        unity.notifyLevelUp(7);
        unity.notifyEvent("tutorial_done", new Bundle());
        // Both the level-up and the custom event are logged to Firebase Analytics, in call order.
        assertEquals(List.of("level_up", "tutorial_done"),
                FirebaseAnalytics.EVENTS.stream().map(e -> e.name).collect(Collectors.toList()));
        unity.leaveChannel();
        request("/Tracking/LeaveChannel");

        unity.showNaverCafe();
        assertTrue(Glink.started);
        unity.hideNaverCafe();
        // Hiding the cafe stops Glink and clears its started flag.
        assertTrue(Glink.stopped && !Glink.started);

        unity.showRequestReviewDialog();
        assertEquals(activity.getString(R.string.rating_msg), text(activity, R.id.message));
        // The review dialog is closed first so that the finish dialog is on top when its message
        // is read.
        click(activity, R.id.buttonNegative);
        unity.showGameFinishDialog();
        assertEquals(activity.getString(R.string.dialog_finish_game_ask_msg), text(activity, R.id.message));
    }

    @Test
    public void messageDialogAnswersUnityWithTheButtonOrACancel() {
        // The first argument is an id that comes back as data in the reply; the positive button
        // answers success true.
        unity.showMessageDialog("quit", "Quit", "Leave the game?", "Yes", "No", true);
        assertEquals("Leave the game?", text(activity, R.id.message));
        click(activity, R.id.buttonPositive);
        assertEquals("{\"success\":true,\"data\":\"quit\",\"errorCode\":0}", reply("OnMessageDialogResult"));

        unity.showMessageDialog("quit", "Quit", "Leave the game?", "Yes", "No", true);
        idleUntil(() -> top(activity) != null);
        // Closing the dialog with the back key answers success false with the same id.
        assertTrue(unity.handleBackKeyEvent());
        assertEquals("{\"success\":false,\"data\":\"quit\",\"errorCode\":0}", reply("OnMessageDialogResult"));
    }

    @Test
    public void smartDlClientAnswersFromTheDevice() {
        String dir = app.getFilesDir().getPath();
        // Registers 100 total, 50 free and 40 available blocks for the directory; the helper uses
        // the available count, so free is 40 × BLOCK_SIZE.
        ShadowStatFs.registerStats(dir, 100, 50, 40);
        long free = 40L * ShadowStatFs.BLOCK_SIZE;
        assertEquals(free, SmartDLClient.getAvailableSpace(dir));
        // A download fits only when it is smaller than the available space: free - 1 bytes pass
        // and exactly free bytes do not.
        assertTrue(SmartDLClient.canDownloadToDisk(dir, free - 1) && !SmartDLClient.canDownloadToDisk(dir, free));
        assertEquals("en en_US " + Build.VERSION.SDK_INT,
                SmartDLClient.getLanguage() + " " + SmartDLClient.getLocale() + " " + SmartDLClient.getOsVersion());
        // With no SIM country set, the country comes from the locale (US) and the mobile country
        // falls back to ZZ.
        assertEquals("US ZZ", SmartDLClient.getCountryCode(app) + " " + SmartDLClient.getMobileCountry(app));

        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // A SIM country of "kr" is reported as "KR" by both helpers, and the carrier is the
        // network operator name.
        telephony.setSimCountryIso("kr");
        telephony.setNetworkOperatorName("Stub Telecom");
        assertEquals("KR KR Stub Telecom", SmartDLClient.getCountryCode(app) + " " + SmartDLClient.getMobileCountry(app)
                + " " + SmartDLClient.getMobileCarrier(app));
    }
}
