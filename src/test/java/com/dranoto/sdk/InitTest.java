/*
 * Drives the SDK's public entry points the way a game activity would and checks the screens,
 * stored preferences, server requests and exits that result. Helpers wrap the fragment back stack
 * (top, waitFor, click, text), the permission dialog (answerPermissions), the terms and notice
 * sequence (agree, agreeAndCloseNotices) and process exit (assertGameFinishes). The fields
 * activity and game hold the activity a test last started, so the helpers act on it; withSettings
 * swaps the server's settings file for one test.
 */
package com.dranoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.billing.onestore.BillingUtils;
import app.customerservice.dialog.DialogBuilder;
import app.customerservice.dialog.DocumentFragment;
import app.initial.loading.FinishDialogHost;
import app.permission.PermissionFragment;
import app.support.ForegroundDetector;
import app.terms.TermsFragment;

import com.dranoto.sdk.util.DranoToSdkCommon.AppData;
import com.dranoto.sdk.util.Preferences;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import server.StubServer;

/**
 * Start and init as a game's Activity calls them, against the server stand-in.
 */
public class InitTest extends SdkTestBase {
    static final String CAMERA = "android.permission.CAMERA";
    static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    static final String AUDIO = "android.permission.RECORD_AUDIO";
    /**
     * Four permissions for the screen tests; the screen test expects three rows in its list for
     * them.
     */
    static final String[] PERMISSIONS = {CAMERA, STORAGE, "android.permission.WRITE_EXTERNAL_STORAGE", AUDIO};

    /** A game whose package names its store build, e.g. "com.dranoto.test.google". */
    public static class StoreGame extends Activity {
        /**
         * Static because the framework creates the activity instance, so the store name cannot be
         * passed in; it must be set before the activity is built.
         */
        static String store;

        @Override
        public String getPackageName() {
            return "com.dranoto.test." + store;
        }
    }

    Activity storeGame(String store) {
        StoreGame.store = store;
        // Assigns activity too, so top, text and the other helpers work on this game.
        return activity = Robolectric.buildActivity(StoreGame.class).setup().get();
    }

    static class Listener implements PangSdk.PangSdkInitializeListener {
        /**
         * completed counts calls so tests can prove a listener ran once or not at all; error keeps
         * the last code, 0 while none came.
         */
        int completed;
        int error;

        @Override
        public void onCompleted() {
            completed++;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            error = errorCode;
        }
    }

    ActivityController<Activity> game;
    Activity activity;
    final Listener listener = new Listener();

    Activity start() {
        // setup runs the activity through create, start and resume; game is kept so a test can
        // pause and resume it.
        game = Robolectric.buildActivity(Activity.class).setup();
        return activity = game.get();
    }

    /** Serves the game information of a settings file of src/test/data during the test, then the default again. */
    static void withSettings(String file, Runnable test) throws IOException {
        int port = server.port();
        // The new server reuses the old port, so page addresses and anything else already bound to
        // that port keep working.
        server.stop();
        server = StubServer.start(port, Paths.get("src/test/data", file));
        try {
            test.run();
        } finally {
            server.stop();
            server = StubServer.start(port);
        }
    }

    static String page(String name) {
        return "http://127.0.0.1:" + server.port() + "/pages/" + name;
    }

    SharedPreferences prefs() {
        // The same preferences instance the SDK writes, so tests can preset and read its stored
        // values.
        return Preferences.LazyHolder.INSTANCE.prefs;
    }

    /** The SDK screen on top of the activity's back stack, or null. */
    Fragment top() {
        FragmentManager fm = activity.getFragmentManager();
        // Pending transactions run first, so a screen just committed already counts.
        fm.executePendingTransactions();
        int n = fm.getBackStackEntryCount();
        // Uses the top back stack entry's name as the fragment tag, e.g. with two entries it looks
        // up the name of entry 1; this relies on each screen being added under one name for both.
        return n == 0 ? null : fm.findFragmentByTag(fm.getBackStackEntryAt(n - 1).getName());
    }

    <T extends Fragment> T waitFor(Class<T> type) {
        // Matches the exact class, not subclasses, and waits for the view so findViewById works on
        // the result.
        idleUntil(() -> top() != null && top().getClass() == type && top().getView() != null);
        return type.cast(top());
    }

    void click(Fragment screen, int id) {
        // performClick runs the view's click listener at once.
        screen.getView().findViewById(id).performClick();
        idleUntil(() -> true);
    }

    String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    boolean loadingShown() {
        FinishDialogHost host = FinishDialogHost.findHost(activity);
        // Shown means the bar is currently a child of the host; findHost adds a host when the
        // activity has none.
        return host.loading.getParent() == host;
    }

    /** Answers the permission request the screen made, as the system's dialog does. */
    void answerPermissions(boolean grant) {
        // Takes and consumes the next result request, which holds the permission names the SDK
        // asked for.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission gets the same answer; one call cannot grant some and deny others.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow app too makes later checkSelfPermission calls agree with the
            // answer given here.
            shadowOf(app).grantPermissions(names);
        }
        // Delivered as the system's permission dialog does, with RESULT_OK and the names and
        // results in the extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idleUntil(() -> true);
    }

    void agree() {
        TermsFragment terms = waitFor(TermsFragment.class);
        click(terms, R.id.btnAll);
        click(terms, R.id.btnConfirm);
    }

    /** Terms: "all" and confirm; then both notices of the default settings closed with their button. */
    void agreeAndCloseNotices() {
        agree();
        click(waitFor(DialogBuilder.class), R.id.buttonPositive);
        click(waitFor(DocumentFragment.class), R.id.buttonPositive);
        idleUntil(() -> listener.completed > 0);
    }

    /** Runs what must end the game, with System.exit stopped; fails if it does not reach it. */
    static void assertGameFinishes(Runnable action) {
        // Saves the current manager so finally can put it back whatever happens.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Empty, so every other permission check passes and only exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception carrying the status, e.g. exit(0) throws
                // "exit 0", which unwinds the SDK call back to this method.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            idleUntil(() -> true);
            // Reached only when no exit happened; fail throws an AssertionError, which the catch
            // below does not take.
            fail("the game did not finish");
        } catch (SecurityException e) {
            // The game must end with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    @Config(application = App.class, qualifiers = "mcc998")
    public void appOnCreateSetsUpTheSdk() {
        // Clears the statics so onCreate runs as in a fresh process; the Facebook flag is set
        // false first so the check below proves onCreate set it.
        PangApplication.application = null;
        ForegroundDetector.instance = null;
        FacebookSdk.initialized = false;
        app.onCreate();

        assertSame(app, PangApplication.getApplication());
        // Under the mcc998 qualifier the app counts as release mode.
        assertTrue(PangApplication.isReleaseMode());
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("1234567890", FacebookSdk.applicationId);
        assertEquals("1234567890", BillingUtils.getStringResource(null, "facebook_app_id"));
        // Started after onCreate; the activity becomes the current component and the foreground
        // detector reports it resumed.
        start();
        assertEquals(activity.getComponentName(), PangApplication.getCurrentComponentName());
        assertTrue(ForegroundDetector.instance.resumed);
    }

    @Test
    public void initShowsEachScreenInTurnThenCompletes() {
        // No permission list is passed, yet the screen asks for INTERNET and POST_NOTIFICATIONS,
        // as the check below expects.
        PangSdk.getInstance().init(start(), listener);

        PermissionFragment permissions = waitFor(PermissionFragment.class);
        // The loading bar is up while the permission screen shows.
        assertTrue(loadingShown());
        click(permissions, R.id.buttonPositive);
        // peek leaves the request in place so answerPermissions can consume it.
        assertEquals(Arrays.asList("android.permission.INTERNET", "android.permission.POST_NOTIFICATIONS"),
                Arrays.asList(shadowOf(activity).peekNextStartedActivityForResult().intent
                        .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        answerPermissions(true);

        TermsFragment terms = waitFor(TermsFragment.class);
        // By the terms screen the network country code and the game information are already in.
        assertEquals("KR", PangSdk.getInstance().getNetWorkCountryCode());
        assertNotNull(AppData.LazyHolder.INSTANCE.gameInfo);
        click(terms, R.id.btnAll);
        click(terms, R.id.btnConfirm);
        // The "all" button also turns on night-time push.
        assertTrue(prefs().getBoolean("push_receive_night", false));

        DialogBuilder notice = waitFor(DialogBuilder.class);
        assertEquals("Notice", text(notice, R.id.title));
        assertEquals("Welcome. This notice comes from the stand-in server's settings.", text(notice, R.id.message));
        assertEquals(activity.getString(android.R.string.ok), text(notice, R.id.buttonPositive));
        click(notice, R.id.buttonPositive);

        DocumentFragment exitNotice = waitFor(DocumentFragment.class);
        assertEquals("Exit notice", text(exitNotice, R.id.title));
        assertEquals(page("exit-notice"), exitNotice.url);
        // Nothing completes until the last notice is closed.
        assertEquals(0, listener.completed);
        click(exitNotice, R.id.buttonPositive);

        // Closing it completes init once, leaves no SDK screen and removes the loading bar.
        assertEquals(1, listener.completed);
        assertNull(top());
        assertFalse(loadingShown());
    }

    @Test
    public void initDataSkipsThePermissionScreen() {
        // Counted before, so the assertion below sees exactly one new lookup for this init.
        int lookups = server.requests("/geoip").size();
        PangSdk.getInstance().initData(start(), listener);

        agreeAndCloseNotices();
        // No permission request was ever started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(lookups + 1, server.requests("/geoip").size());
    }

    @Test
    public void permissionScreenAsksAgainGoesToSettingsAndGoesOnWhenGranted() {
        PangSdk.getInstance().init(start(), listener, PERMISSIONS);
        PermissionFragment screen = waitFor(PermissionFragment.class);
        // Three rows for the four permissions.
        assertEquals(3, ((ViewGroup) screen.getView().findViewById(R.id.permissionList)).getChildCount());

        // Back on the permission screen asks whether to finish; the negative button stays in the
        // game.
        PangSdk.onBackPressed(activity);
        DialogBuilder finish = waitFor(DialogBuilder.class);
        assertEquals(activity.getString(R.string.dialog_finish_game_ask_msg), text(finish, R.id.message));
        click(finish, R.id.buttonNegative);

        // Rationale is turned on for all four before the empty answer below.
        rationale(true);
        // an interrupted request answers with empty arrays: nothing granted, the prompt asks again
        screen.onRequestPermissionsResult(1200, new String[0], new int[0]);
        // The prompt's positive button starts a new request, which is denied.
        click(waitFor(DialogBuilder.class), R.id.buttonPositive);
        answerPermissions(false);
        DialogBuilder again = waitFor(DialogBuilder.class);
        assertEquals(activity.getString(R.string.request_permission), text(again, R.id.buttonPositive));
        click(again, R.id.buttonPositive);

        // With rationale off, the next denial brings a prompt that offers the settings page.
        rationale(false);
        answerPermissions(false);
        DialogBuilder settings = waitFor(DialogBuilder.class);
        assertEquals(activity.getString(R.string.go_settings), text(settings, R.id.buttonPositive));
        click(settings, R.id.buttonPositive);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Granting all and cycling pause and resume makes the screen check again and move on to
        // the terms.
        shadowOf(app).grantPermissions(PERMISSIONS);
        game.pause().resume();
        agreeAndCloseNotices();
    }

    void rationale(boolean show) {
        // Sets the same rationale answer for all four permissions.
        for (String permission : PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
        }
    }

    @Test
    public void permissionPromptsFinishGameEndsTheGame() {
        PangSdk.getInstance().init(start(), listener, CAMERA);
        click(waitFor(PermissionFragment.class), R.id.buttonPositive);
        // One denial of CAMERA brings a prompt whose negative button finishes the game.
        answerPermissions(false);
        DialogBuilder prompt = waitFor(DialogBuilder.class);
        assertEquals(activity.getString(R.string.finish_game), text(prompt, R.id.buttonNegative));
        assertGameFinishes(() -> click(prompt, R.id.buttonNegative));
    }

    @Test
    public void initWithEveryPermissionGrantedSkipsTheScreen() {
        // Granted before init, so the SDK goes straight to the terms without a request.
        shadowOf(app).grantPermissions(CAMERA);
        PangSdk.getInstance().init(start(), listener, CAMERA);

        waitFor(TermsFragment.class);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void termsScreenGatesConfirmShowsDocumentsAndStoresTheAgreement() {
        // Cleared so the last recorded event belongs to this test.
        FirebaseAnalytics.EVENTS.clear();
        PangSdk.getInstance().initData(start(), listener);
        TermsFragment terms = waitFor(TermsFragment.class);
        View confirm = terms.getView().findViewById(R.id.btnConfirm);
        // Confirm stays disabled until both terms and privacy are ticked.
        assertFalse(confirm.isEnabled());
        click(terms, R.id.checkTerms);
        assertFalse(confirm.isEnabled());
        click(terms, R.id.checkPrivacy);
        assertTrue(confirm.isEnabled());

        // Each document opens on its own screen; back returns true and pops it, leaving the same
        // terms instance on top.
        click(terms, R.id.btnShowTerms);
        assertEquals(page("terms"), waitFor(DocumentFragment.class).url);
        assertTrue(PangSdk.onBackPressed(activity));
        click(waitFor(TermsFragment.class), R.id.btnShowPrivacy);
        DocumentFragment document = waitFor(DocumentFragment.class);
        assertEquals(page("privacy"), document.url);
        assertEquals(activity.getString(R.string.privacy_policy), text(document, R.id.title));
        assertTrue(PangSdk.onBackPressed(activity));
        assertSame(terms, waitFor(TermsFragment.class));

        // Back on the terms screen asks to cancel; the positive button returns to the same terms
        // screen.
        assertTrue(PangSdk.onBackPressed(activity));
        DialogBuilder prompt = waitFor(DialogBuilder.class);
        assertEquals(activity.getString(R.string.dialog_cancel_terms_msg), text(prompt, R.id.message));
        click(prompt, R.id.buttonPositive);
        assertSame(terms, waitFor(TermsFragment.class));

        // With only the two required boxes ticked, the stored flags show push_receive on and
        // push_receive_night off, unlike the "all" path; both addresses and a First_Agreement
        // event are recorded.
        click(terms, R.id.btnConfirm);
        waitFor(DialogBuilder.class);
        assertTrue(prefs().getBoolean("agreement", false));
        assertTrue(prefs().getBoolean("push_receive", false));
        assertFalse(prefs().getBoolean("push_receive_night", true));
        assertEquals(page("terms"), prefs().getString("terms_service_url", null));
        assertEquals(page("privacy"), prefs().getString("privacy_policy_url", null));
        assertEquals("First_Agreement", FirebaseAnalytics.EVENTS.get(FirebaseAnalytics.EVENTS.size() - 1).name);
    }

    @Test
    public void termsExitPromptsFinishEndsTheGame() {
        PangSdk.getInstance().initData(start(), listener);
        waitFor(TermsFragment.class);
        PangSdk.onBackPressed(activity);
        DialogBuilder prompt = waitFor(DialogBuilder.class);
        // The negative button of the cancel prompt ends the game before init completes.
        assertGameFinishes(() -> click(prompt, R.id.buttonNegative));
        assertEquals(0, listener.completed);
    }

    @Test
    public void initNoticeWithExitEndsTheGame() throws Exception {
        // This settings file makes the first notice a maintenance message whose positive button
        // finishes the game.
        withSettings("init-notice-exit.json", () -> {
            PangSdk.getInstance().initData(start(), listener);
            agree();
            DialogBuilder notice = waitFor(DialogBuilder.class);
            assertEquals("The game is closed for maintenance.", text(notice, R.id.message));
            assertEquals(activity.getString(R.string.finish_game), text(notice, R.id.buttonPositive));
            assertGameFinishes(() -> click(notice, R.id.buttonPositive));
            assertEquals(0, listener.completed);
        });
    }

    @Test
    public void exitNoticeWithExitEndsTheGame() throws Exception {
        // Here the exit notice's button ends the game instead of completing init.
        withSettings("exit-notice-exit.json", () -> {
            PangSdk.getInstance().initData(start(), listener);
            agree();
            DocumentFragment notice = waitFor(DocumentFragment.class);
            assertGameFinishes(() -> click(notice, R.id.buttonPositive));
            assertEquals(0, listener.completed);
        });
    }

    void agreedBefore(String privacyPage) {
        // Presets an earlier agreement with the current terms address and the given privacy
        // address.
        prefs().edit().putBoolean("agreement", true).putString("terms_service_url", page("terms"))
                .putString("privacy_policy_url", page(privacyPage)).commit();
        PangSdk.getInstance().initData(start(), listener);
    }

    @Test
    public void termsAlreadyAgreedGoStraightToTheNotices() {
        // "privacy" matches the served address, so the terms screen is never added.
        agreedBefore("privacy");
        waitFor(DialogBuilder.class);
        assertNull(activity.getFragmentManager().findFragmentByTag(TermsFragment.class.getName()));
    }

    @Test
    public void termsShownAgainWhenAnAddressChanged() {
        // "old-privacy" differs from the served address, so the terms show again and the new
        // address replaces it.
        agreedBefore("old-privacy");
        agreeAndCloseNotices();
        assertEquals(page("privacy"), prefs().getString("privacy_policy_url", null));
    }

    @Test
    public void initWithoutApiKeyFails() {
        // A context whose package has no API key; the initializer block attaches the real app as
        // base, so only the package name differs.
        PangApplication.application = new Application() {
            {
                attachBaseContext(app);
            }

            @Override
            public String getPackageName() {
                return "com.dranoto.game.without.key";
            }
        };
        // Cleared so the key cannot come from an earlier test.
        AppData.LazyHolder.INSTANCE.apiKey = null;
        int lookups = server.requests("/geoip").size();
        PangSdk.getInstance().init(start(), listener);

        // The error code 20000 is already reported when init returns, before any idling.
        assertEquals(20000, listener.error);
        idleUntil(() -> true);
        // No screen is shown and no geoip lookup is made.
        assertNull(top());
        assertEquals(lookups, server.requests("/geoip").size());
    }

    @Test
    public void secondInitWhileRunningIsIgnoredAndAfterCompletionAnswersAtOnce() {
        PangSdk.getInstance().initData(start(), listener);
        Listener second = new Listener();
        // Asked while the first init is still running; second must never be called for it.
        PangSdk.getInstance().initData(activity, second);
        agreeAndCloseNotices();
        assertEquals(0, second.completed);

        int infos = server.requests("").size();
        // After completion init answers at once, before any idling, and adds no server requests;
        // the first listener is not called again.
        PangSdk.getInstance().init(activity, second);
        assertEquals(1, second.completed);
        assertEquals(1, listener.completed);
        assertEquals(infos, server.requests("").size());
    }

    @Test
    public void firstRunReportsTheInstallAndStoresItsId() throws Exception {
        int reports = server.requests("/Tracking/InstallReferrer").size();
        PangSdk.getInstance().initData(start(), listener);

        // Waits, with a 5000 limit, for the first report after the earlier ones; its body carries
        // the device's advertising id and the installer name.
        StubServer.Recorded report = server.await("/Tracking/InstallReferrer", reports, 5000);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), report.body.get("adid"));
        assertEquals("UNKNOWN_INSTALLER", report.body.get("package_installer_name"));
        // Afterwards an install id gets stored.
        idleUntil(() -> prefs().getString("install_id", null) != null);
    }

    @Test
    public void installIsNotReportedOnceItsIdIsStored() {
        // With an install id already stored, init leaves it unchanged.
        prefs().edit().putString("install_id", "stored").commit();
        PangSdk.getInstance().initData(start(), listener);

        agreeAndCloseNotices();
        assertEquals("stored", prefs().getString("install_id", null));
    }

    @Test
    public void showGameFinishDialogAsksAndGameFinishEndsTheGame() {
        PangSdk.getInstance().initData(start(), listener);
        agreeAndCloseNotices();
        boolean[] asked = new boolean[1];
        // The callback runs when the player confirms; the process keeps running and the dialog
        // closes.
        PangSdk.getInstance().showGameFinishDialog(activity, () -> asked[0] = true);
        DialogBuilder dialog = waitFor(DialogBuilder.class);
        assertEquals(activity.getString(R.string.finish_game), text(dialog, R.id.buttonPositive));
        click(dialog, R.id.buttonPositive);
        assertTrue(asked[0]);
        assertNull(top());

        // Without a callback, confirming exits with 0 after resetting initState, clearing the game
        // information and finishing the activity.
        PangSdk.getInstance().showGameFinishDialog(activity, null);
        DialogBuilder again = waitFor(DialogBuilder.class);
        assertGameFinishes(() -> click(again, R.id.buttonPositive));
        assertEquals(0, PangSdk.getInstance().initState);
        assertNull(AppData.LazyHolder.INSTANCE.gameInfo);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyClosesTheTopScreenOrAsksToFinish() {
        start();
        // With no SDK screen, back is not consumed, and neither is a key event whose last argument
        // is false.
        assertFalse(PangSdk.onBackPressed(activity));
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertFalse(PangSdk.dispatchKeyEvent(activity, up, false));

        // With true, a back key-up opens the finish dialog; the key-down is consumed too, and the
        // next key-up closes the dialog.
        assertTrue(PangSdk.dispatchKeyEvent(activity, up, true));
        waitFor(DialogBuilder.class);
        assertTrue(PangSdk.dispatchKeyEvent(activity, down, true));
        assertTrue(PangSdk.dispatchKeyEvent(activity, up, true));
        idleUntil(() -> top() == null);

        // Once set, onBackPressed also opens the finish dialog, and a second press closes it.
        PangSdk.setAppFinishOnBackPressed(activity, true);
        assertTrue(PangSdk.onBackPressed(activity));
        assertEquals(activity.getString(R.string.dialog_finish_game_ask_msg), text(waitFor(DialogBuilder.class), R.id.message));
        assertTrue(PangSdk.onBackPressed(activity));
        idleUntil(() -> top() == null);
    }

    @Test
    public void ratingDialogGoesToTheStore() {
        storeGame("google");
        PangSdk.getInstance().showGameRatingDialog(activity);
        DialogBuilder rating = waitFor(DialogBuilder.class);
        assertEquals(activity.getString(R.string.rating_title), text(rating, R.id.title));
        click(rating, R.id.buttonPositive);

        // The positive button opens the Play Store app's details page for this package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dranoto.test.google", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertNull(top());
    }

    @Test
    public void goStoreOpensTheWebPageWithoutAStoreApp() {
        storeGame("google");
        String page = "https://play.google.com/store/apps/details?id=com.dranoto.test.google";
        // Only the web address resolves, and checkActivities makes starting an unresolvable intent
        // fail, so goStore has to fall back to the page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), new ResolveInfo());
        shadowOf(app).checkActivities(true);
        PangSdk.goStore(activity);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void goStoreOpensTheOneStorePageOfTheGameInformation() {
        PangSdk.getInstance().initData(start(), listener);
        // The store page address comes from the game information, so the test waits for it first.
        idleUntil(() -> AppData.LazyHolder.INSTANCE.gameInfo != null);
        // A package ending in onestore selects that store's scheme and the app id of the served
        // settings.
        PangSdk.goStore(storeGame("onestore"));
        assertEquals("onestore://common/product/stub-onestore-app-id", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void ratingOfAPlayReleaseUsesTheInAppReview() {
        // Counted before, so the wait sees exactly one new launch.
        int launches = ReviewManagerFactory.launchCount;
        // Under mcc998 the rating goes straight to the in-app review with this activity, and no
        // SDK screen is shown.
        PangSdk.getInstance().showGameRatingDialog(start());
        idleUntil(() -> ReviewManagerFactory.launchCount == launches + 1);
        assertSame(activity, ReviewManagerFactory.lastLaunchActivity);
        assertNull(top());
    }

    @Test
    public void showGameRatingGoogleLaunchesTheReview() {
        int launches = ReviewManagerFactory.launchCount;
        // Launches the in-app review directly with the given activity.
        PangSdk.getInstance().showGameRatingGoogle(start());
        idleUntil(() -> ReviewManagerFactory.launchCount == launches + 1);
        assertSame(activity, ReviewManagerFactory.lastLaunchActivity);
    }

    @Test
    public void goAppSettingsOpensTheAppsSettings() {
        PangSdk.goAppSettings(start());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The settings intent targets "package:" plus this activity's package name.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());
    }

    @Test
    public void languageIsKeptAndSentAndTheCountryCodeComesFromInit() {
        PangSdk sdk = PangSdk.getInstance();
        sdk.setLanguage("ja");
        // An unknown code such as "xx" is ignored and "ja" stays, with the Japanese locale.
        sdk.setLanguage("xx");
        assertEquals("ja", sdk.getLanguage());
        assertEquals(Locale.JAPANESE, sdk.getLocale());
        // The country code is null until an init has fetched it.
        assertNull(sdk.getNetWorkCountryCode());

        int infos = server.requests("").size();
        sdk.initData(start(), listener);
        idleUntil(() -> server.requests("").size() > infos);
        // The first request of this init carries language=ja, and afterwards the country code is
        // KR.
        assertEquals("ja", server.requests("").get(infos).query.get("language"));
        assertEquals("KR", sdk.getNetWorkCountryCode());
    }
}
