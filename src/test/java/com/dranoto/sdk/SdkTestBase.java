/*
 * Gives every SDK test a running StubServer and a freshly reset SDK. Before each test, resetSdk
 * starts the server once per class on the port of the pang_api_host resource, then drops the SDK's
 * cached Application, foreground detector, preferences and session data and rebuilds its core
 * state. The helpers drive the SDK as a game would: logIn sends a real login and waits for the
 * token, and idleUntil pumps the main looper while server answers arrive on other threads.
 * serveGameInfoWithout changes the server's settings through a system property before the server
 * starts.
 */
package com.dranoto.sdk;

import static org.robolectric.Shadows.shadowOf;

import app.support.ForegroundDetector;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.dranoto.sdk.util.Preferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * Base of the tests: the backend stand-in, started on the port that src/test/res points the SDK at,
 * and the SDK's process state made fresh for each test. Each test class runs in its own JVM (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Static so one server serves every test of the class; it is null until the first resetSdk and
     * again after stopServer.
     */
    public static StubServer server;

    public Application app;

    /**
     * Robolectric makes a new Application for every test, while the SDK keeps the first one it was
     * given: hand it the new one and clear what the last test left.
     */
    @Before
    public void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the first test of a class gets here, and it takes the port from the very URL the
        // SDK calls, so the SDK's requests reach this server.
        if (server == null) {
            String host = app.getString(app.getResources().getIdentifier("pang_api_host", "string", app.getPackageName()));
            server = StubServer.start(Uri.parse(host).getPort());
        }
        PangApplication.application = null;
        ForegroundDetector.instance = null;
        PangApplication.setApplication(app);
        // commit rather than apply, so the preferences are already empty when the test makes its
        // first SDK call.
        Preferences.LazyHolder.INSTANCE.prefs.edit().clear().commit();
        // Clearing the token means every test starts logged out; sent() and logIn both depend on
        // userToken staying null until a login lands.
        DranoToSdkCommon.AppData data = DranoToSdkCommon.AppData.LazyHolder.INSTANCE;
        data.gameInfo = null;
        data.userToken = null;
        data.accountId = null;
        data.timestamp = null;
        // 0 makes the SDK count as not initialised; a test that needs a finished init sets it
        // itself, as the Naver cafe test sets 2.
        PangSdk.getInstance().initState = 0;
        PangSdk.getInstance().createCoreState();
    }

    /** Logs the player in at the stand-in and hands the session to the SDK, as its login screen does. */
    public static void logIn(String player) {
        // On success, the account id and token from the server's answer go to notifyLogin; the
        // wait below relies on that call filling AppData.userToken.
        new RequestLogin("google", player, null).send(new Request.OnRequestListener<RequestLogin>() {
            @Override
            public void onSuccess(RequestLogin r) {
                LoginManager.getInstance().notifyLogin(LoginManager.GOOGLE, r.getData().getAccountId(),
                        r.getData().getUserToken());
            }

            @Override
            public void onError(RequestLogin r) {
                throw new AssertionError("login failed: " + r.result + " " + r.message);
            }
        });
        // Blocks for at most idleUntil's 10 seconds; a timeout means the success callback never
        // ran.
        idleUntil(() -> DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken != null);
    }

    /**
     * Call in @BeforeClass: the stand-in serves its game information without the notices (so init
     * completes without a notice to close) and without the keys named, e.g. "pgmp" or
     * "naver/cafe_id".
     */
    public static void serveGameInfoWithout(String... keys) throws Exception {
        // Only a parsed copy is changed and written elsewhere; the default settings file is left
        // as it is.
        String json = new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_SETTINGS)), "UTF-8");
        JSONObject settings = new JSONObject(json);
        JSONObject info = settings.getJSONObject("game_information");
        info.remove("game_notice");
        info.remove("global_notice");
        for (String key : keys) {
            // A slash addresses one nested object: "naver/cafe_id" splits into ["naver",
            // "cafe_id"], so cafe_id is removed from info's "naver" object, while "pgmp" is
            // removed from info itself.
            String[] path = key.split("/");
            (path.length == 1 ? info : info.getJSONObject(path[0])).remove(path[path.length - 1]);
        }
        // Only the temp file's path travels, through stub.settings; it has to be set before the
        // first resetSdk starts the server, which is why this belongs in @BeforeClass.
        Path file = Files.createTempFile("settings", ".json");
        Files.write(file, settings.toString().getBytes("UTF-8"));
        System.setProperty("stub.settings", file.toString());
    }

    /**
     * Frees the port before the next test class's JVM starts its own server.
     */
    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper until the condition holds, while the SDK's requests go to the server on
     * their own threads.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is in wall-clock time, not looper time, because the server answers in real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass runs the main-thread work that has come due, such as posted request
            // callbacks, then sleeps 5 ms so network threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle after the condition holds runs anything the satisfying callback posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
