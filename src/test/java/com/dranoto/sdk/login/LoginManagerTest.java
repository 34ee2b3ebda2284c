/*
 * Tests LoginManager as a game uses it: login with a mask of platforms, automatic login, recovery
 * of a withdrawn account, logout, withdraw and their error paths, all against the local
 * StubServer. Each test opens a fresh Activity and registers a LoginStateCallback that appends to
 * events, then inits the SDK, clicks a platform button, answers the sign-in Intent the SDK started
 * and waits for the callback. Server requests are then checked by path through server.requests,
 * and Firebase events through FirebaseAnalytics.EVENTS. Withdrawal also writes into events, so one
 * list shows the whole order of callbacks.
 */
package com.dranoto.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.initial.loading.FinishDialogHost;
import app.login.LoginFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestBase;
import com.dranoto.sdk.util.Preferences;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nhn.android.naverlogin.OAuthLogin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import server.StubServer;

/**
 * LoginManager as a game calls it, in a game's Activity, against the server stand-in.
 */
public class LoginManagerTest extends SdkTestBase {
    private final LoginManager login = LoginManager.getInstance();
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    /** The stand-in's game information without its notices. */
    @BeforeClass
    public static void settingsWithoutNotices() throws Exception {
        // Called with no keys, so the game info is served in full apart from its notices.
        serveGameInfoWithout();
    }

    @Before
    public void openGame() {
        // The analytics list is static, so it is emptied before each test.
        FirebaseAnalytics.EVENTS.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        login.setLoginStateCallback(new LoginManager.LoginStateCallback() {
            @Override public void onClosed() { events.add("closed"); }
            @Override public void onLogin(String token) { events.add("login " + token); }
            @Override public void onLogout() { events.add("logout"); }
            @Override public void onError(int code, String message) { events.add("error " + code); }
        });
    }

    /** PangSdk.initData as a game calls it, for a player who agreed to the terms before. */
    private void init() {
        String host = app.getString(R.string.pang_api_host);
        // The stored agreement and terms URLs let init complete without the terms screen; commit
        // writes before init reads them.
        Preferences.LazyHolder.INSTANCE.prefs.edit().putBoolean("agreement", true)
                .putString("terms_service_url", host + "/pages/terms")
                .putString("privacy_policy_url", host + "/pages/privacy").commit();
        boolean[] done = {false};
        PangSdk.getInstance().initData(activity, new PangSdk.PangSdkInitializeListener() {
            @Override public void onCompleted() { done[0] = true; }
            // Any init error fails the test immediately.
            @Override public void onError(int code, String message) { fail(code + " " + message); }
        });
        idleUntil(() -> done[0]);
    }

    private void click(int id) {
        // Waits until the view is attached and shown, since screens are added by fragment
        // transactions that run later.
        idleUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        idleUntil(() -> true);
    }

    /** Answers the sign-in screen that the SDK started for result. */
    private void answer(String action, int resultCode, Intent data) {
        // Takes the next Intent started for result, checks it is the expected sign-in action and
        // returns the result to the activity, which routes it to the SDK's login screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private Intent account(String id) {
        return new Intent().putExtra("id", id).putExtra("email", id + "@example.com");
    }

    private void awaitEvents(int count) {
        idleUntil(() -> events.size() >= count);
    }

    private String lastEvent() {
        return events.get(events.size() - 1);
    }

    private boolean loginScreenShown() {
        return activity.getFragmentManager().findFragmentByTag(LoginFragment.class.getName()) != null;
    }

    private String dialogMessage() {
        idleUntil(() -> activity.findViewById(R.id.message) != null);
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    private String googleLogin(String id) {
        login.login(activity, LoginManager.GOOGLE);
        click(R.id.loginGoogle);
        answer(GoogleSignIn.SIGN_IN_ACTION, Activity.RESULT_OK, account(id));
        // Waits for one event more than before; the callback's string is "login " followed by the
        // token, so the token is what follows the prefix.
        awaitEvents(events.size() + 1);
        return lastEvent().substring("login ".length());
    }

    /** The last request that reached the server on path. */
    private static StubServer.Recorded latest(String path) {
        List<StubServer.Recorded> requests = server.requests(path);
        return requests.get(requests.size() - 1);
    }

    private List<String> loggedEvents() {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.EVENTS) {
            names.add(e.name);
        }
        return names;
    }

    @Test
    public void googleLogsInFromTheButtonsOfTheMask() throws Exception {
        init();
        // Counted before login so the wait below matches an ADID request sent after this login.
        int adIds = server.requests("/Tracking/ADID").size();
        // The mask decides which buttons exist: GOOGLE | NAVER shows Google and Naver, and no
        // Facebook button.
        login.login(activity, LoginManager.GOOGLE | LoginManager.NAVER);
        click(R.id.loginGoogle);
        assertNotNull(activity.findViewById(R.id.loginNaver));
        assertNull(activity.findViewById(R.id.loginFaceBook));
        answer(GoogleSignIn.SIGN_IN_ACTION, Activity.RESULT_OK, account("g-1"));
        awaitEvents(1);

        StubServer.Recorded request = latest("/Login");
        assertEquals("google", request.body.get("platform"));
        assertEquals("g-1", request.body.get("platformID"));
        String token = lastEvent().substring("login ".length());
        // The ADID tracking request after login carries the same token the callback reported.
        assertEquals(token, server.await("/Tracking/ADID", adIds, 5000).body.get("user_token"));
        assertEquals(LoginManager.GOOGLE, login.getLoginType());
        assertTrue(login.isLogin());
        // A first login of a new account logs First_Login.
        assertTrue(loggedEvents().contains("First_Login"));
        assertFalse(loginScreenShown());
    }

    @Test
    public void facebookLogsIn() throws Exception {
        init();
        login.login(activity, LoginManager.FACE_BOOK);
        click(R.id.loginFaceBook);
        answer(com.facebook.login.LoginManager.LOGIN_ACTION, Activity.RESULT_OK, account("f-1"));
        awaitEvents(1);

        assertEquals("f-1", latest("/Login").body.get("platformID"));
        assertTrue(lastEvent().startsWith("login "));
        assertEquals(LoginManager.FACE_BOOK, login.getLoginType());
    }

    @Test
    public void naverLogsIn() throws Exception {
        init();
        login.login(activity, LoginManager.NAVER);
        click(R.id.loginNaver);
        // Completes the Naver login the button started; true means one was pending.
        assertTrue(OAuthLogin.getInstance().finishPendingLogin("n-1", "n-1@example.com"));
        awaitEvents(1);

        assertEquals("naver", latest("/Login").body.get("platform"));
        assertTrue(lastEvent().startsWith("login "));
        assertEquals(LoginManager.NAVER, login.getLoginType());
    }

    @Test
    public void theStoredTypeLogsInAutomatically() throws Exception {
        init();
        String token = googleLogin("g-auto");
        FirebaseAnalytics.EVENTS.clear();

        // Google is stored from the login above and is in the mask, so login completes without a
        // screen or an Intent: the second event repeats the same token, and only login is logged.
        login.login(activity, LoginManager.GOOGLE | LoginManager.FACE_BOOK);
        awaitEvents(2);

        assertEquals(Arrays.asList("login " + token, "login " + token), events);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("login"), loggedEvents());
    }

    @Test
    public void aWithdrawnAccountIsRecovered() throws Exception {
        init();
        String token = googleLogin("g-back");
        // keepLogin true keeps the session after the withdrawal, so the next login meets the
        // withdrawn account.
        login.showWithdrawDialog(activity, new Withdrawal(true));
        click(R.id.buttonPositive);
        awaitEvents(2);
        assertEquals("withdrawn", lastEvent());

        login.login(activity, LoginManager.GOOGLE);
        // Logging into a withdrawn account asks first; the positive button sends a Recover request
        // and yields a new token.
        assertEquals(activity.getString(R.string.dialog_withdraw_login_msg), dialogMessage());
        click(R.id.buttonPositive);
        awaitEvents(3);

        assertNotNull(latest("/Recover"));
        assertTrue(lastEvent().startsWith("login "));
        assertNotEquals("login " + token, lastEvent());
        assertTrue(login.isLogin());
    }

    @Test
    public void cancelledRecoveryIsError400() throws Exception {
        init();
        googleLogin("g-gone");
        // Withdraws without the dialog; the session is kept because the callback returns true.
        login.withdraw(activity, new Withdrawal(true));
        awaitEvents(2);

        login.login(activity, LoginManager.GOOGLE);
        dialogMessage();
        // Declining recovery reports error 400, leaves the player logged out and shows no login
        // screen.
        click(R.id.buttonNegative);
        awaitEvents(3);

        assertEquals("error 400", lastEvent());
        assertFalse(login.isLogin());
        assertFalse(loginScreenShown());
    }

    @Test
    public void aBlockedAccountIsError500() throws Exception {
        init();
        login.login(activity, LoginManager.GOOGLE);
        click(R.id.loginGoogle);
        // The server answers this account id as blocked: error 500 and the server's message in a
        // dialog.
        answer(GoogleSignIn.SIGN_IN_ACTION, Activity.RESULT_OK, account("blocked-google-user"));
        awaitEvents(1);

        assertEquals("error 500", lastEvent());
        assertEquals("This account is blocked (stand-in server settings).", dialogMessage());
        assertFalse(login.isLogin());
    }

    @Test
    public void logoutEndsTheSessionOnce() throws Exception {
        init();
        googleLogin("g-out");
        login.logout(activity);
        awaitEvents(2);
        // A second logout with no session reports nothing, so the list still has two events.
        login.logout(activity);
        idleUntil(() -> true);

        assertEquals("logout", lastEvent());
        assertEquals(2, events.size());
        assertFalse(login.isLogin());
        assertEquals(0, login.getLoginType());
    }

    @Test
    public void logoutDialogAndRefreshSession() throws Exception {
        init();
        googleLogin("g-dialog");
        login.showLogoutDialog(activity);
        click(R.id.buttonPositive);
        awaitEvents(2);
        assertEquals("logout", lastEvent());
        assertFalse(login.isLogin());

        // refreshSession without a session reports logout again.
        login.refreshSession();
        awaitEvents(3);
        assertEquals("logout", lastEvent());
    }

    @Test
    public void withdrawEndsTheAccountAndLogsOut() throws Exception {
        init();
        String token = googleLogin("g-quit");
        // The next withdraw request fails with 1300; the error reaches the withdraw callback and
        // the session stays.
        server.refuseNext("/withdraw", 1300, "The server is busy.");
        login.withdraw(activity, new Withdrawal(false));
        awaitEvents(2);
        assertEquals("withdraw error 1300", lastEvent());
        assertTrue(login.isLogin());

        login.withdraw(activity, new Withdrawal(false));
        awaitEvents(4);

        assertEquals(token, latest("/withdraw").body.get("user_token"));
        // With keepLogin false, a successful withdraw reports withdrawn and then logout, and
        // clears the login type to 0.
        assertEquals(Arrays.asList("withdrawn", "logout"), events.subList(2, 4));
        assertEquals(0, login.getLoginType());

        // Withdrawing again with no session fails with 1220.
        login.withdraw(activity, new Withdrawal(false));
        awaitEvents(5);
        assertEquals("withdraw error 1220", lastEvent());
    }

    @Test
    public void aServerErrorShowsItsMessage() throws Exception {
        init();
        server.refuseNext("/Login", 1300, "The server is busy.");
        login.login(activity, LoginManager.GOOGLE);
        click(R.id.loginGoogle);
        answer(GoogleSignIn.SIGN_IN_ACTION, Activity.RESULT_OK, account("g-busy"));

        assertEquals("The server is busy.", dialogMessage());
        // The server's error reaches the callback only after the dialog is confirmed.
        click(R.id.buttonPositive);
        awaitEvents(1);
        assertEquals("error 1300", lastEvent());
        assertFalse(loginScreenShown());
    }

    @Test
    public void aNetworkFailureShowsTheErrorDialog() throws Exception {
        init();
        login.login(activity, LoginManager.GOOGLE);
        click(R.id.loginGoogle);
        int port = server.port();
        // The server is stopped so the login request fails; it restarts on the same port in
        // finally, so the configured API host still reaches it for later tests.
        server.stop();
        try {
            answer(GoogleSignIn.SIGN_IN_ACTION, Activity.RESULT_OK, account("g-offline"));
            awaitEvents(1);
        } finally {
            server = StubServer.start(port);
        }

        // A network failure reports code 0 and shows the network error dialog.
        assertEquals("error 0", lastEvent());
        assertEquals(activity.getString(R.string.dialog_network_error_msg), dialogMessage());
    }

    @Test
    public void aCancelledSignInKeepsTheScreenAndClosingItIsReported() throws Exception {
        init();
        login.login(activity, LoginManager.GOOGLE);
        click(R.id.loginGoogle);
        // A cancelled sign-in reports nothing and leaves the Google button enabled for another
        // try.
        answer(GoogleSignIn.SIGN_IN_ACTION, Activity.RESULT_CANCELED, null);
        idleUntil(() -> true);
        assertTrue(activity.findViewById(R.id.loginGoogle).isEnabled());
        assertTrue(events.isEmpty());

        click(R.id.btnClose);
        assertEquals(Arrays.asList("closed"), events);
        assertFalse(loginScreenShown());

        login.login(activity, LoginManager.GOOGLE);
        idleUntil(this::loginScreenShown);
        // The back key closes the login screen like btnClose, reported as a second closed.
        assertTrue(PangSdk.onBackPressed(activity));
        idleUntil(() -> true);
        assertEquals(Arrays.asList("closed", "closed"), events);
    }

    @Test
    public void closingTheScreenBeforeTheSilentGoogleAnswerOnlyReportsClosed() throws Exception {
        init();
        // Signing out the Google client and storing Google as the login type makes login try a
        // silent Google sign-in.
        GoogleSignIn.getClient(activity, null).signOut();
        Preferences.LazyHolder.INSTANCE.setLoginType(LoginManager.GOOGLE);
        login.login(activity, LoginManager.GOOGLE);
        activity.getFragmentManager().executePendingTransactions();
        // The screen is closed before the silent answer arrives; only closed is reported and no
        // sign-in Intent is started.
        assertTrue(PangSdk.onBackPressed(activity));
        activity.getFragmentManager().executePendingTransactions();
        idleUntil(() -> true);

        assertEquals(Arrays.asList("closed"), events);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theLoginScreenAppearsAfterTheGameSavedItsState() throws Exception {
        init();
        // The activity has saved its state and is stopped, yet the login screen must still be
        // added.
        activity = Robolectric.buildActivity(Activity.class).setup().pause().saveInstanceState(new Bundle()).stop().get();
        login.login(activity, LoginManager.GOOGLE);
        idleUntil(this::loginScreenShown);
    }

    @Test
    public void loginBeforeInitAsksForInit() {
        // Without init, login shows a dialog asking for init and no login screen.
        login.login(activity, LoginManager.GOOGLE);
        assertEquals(activity.getString(R.string.dialog_need_init_first_msg), dialogMessage());
        assertFalse(loginScreenShown());
    }

    /** The game's withdraw callback; keepLogin is what onWithdraw returns. */
    private class Withdrawal implements LoginManager.OnWithdrawCallback {
        private final boolean keepLogin;

        Withdrawal(boolean keepLogin) {
            this.keepLogin = keepLogin;
        }

        @Override
        public boolean onWithdraw() {
            events.add("withdrawn");
            return keepLogin;
        }

        @Override
        public void onError(int code, String message) {
            events.add("withdraw error " + code);
        }
    }
}
