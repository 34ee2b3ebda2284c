/*
 * Shared setup for the ONE store tests. It fixes the app id before any test runs, builds a game
 * Activity per test, and gathers every billing answer into results in arrival order. login fetches
 * game information and logs a player in. withServerDown runs code against a stopped server and
 * restarts it on the same port.
 */
package com.dranoto.sdk.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.SdkTestBase;
import com.dranoto.sdk.billing.BillingCallback.BillingResult;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.util.DranoToSdkCommon.AppData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;

import server.StubServer;

/**
 * A ONE store game (pang_app_id ending in "onestore") with its Activity, and the results its
 * billing callbacks received.
 */
public abstract class OneStoreTestBase extends SdkTestBase {
    static {
        // Set in a static block so the id is in place before any subclass setup or test runs.
        PangApplication.pangAppId = "com.dranoto.test.onestore";
    }

    Activity game;
    List<BillingResult> results = new ArrayList<>();

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Game information and a logged-in user, as after init and login. */
    void login() {
        GetGameInformation info = new GetGameInformation();
        info.send(new Request.OnRequestListener<GetGameInformation>() {
            // Stores the game information where the SDK reads its app data, as init would.
            public void onSuccess(GetGameInformation r) { AppData.LazyHolder.INSTANCE.gameInfo = r.getData(); }
            public void onError(GetGameInformation r) { throw new AssertionError("no answer"); }
        });
        // send answers asynchronously, so this idles until gameInfo is set; an error answer fails
        // the test.
        idleUntil(() -> AppData.LazyHolder.INSTANCE.gameInfo != null);
        logIn("onestore-player");
    }

    <T extends BillingResult> BillingCallback<T> callback() {
        return new BillingCallback<T>() {
            // Every callback appends to the same list, so index order is arrival order.
            public void onResult(T result) { results.add(result); }
        };
    }

    BillingResult only() {
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** Runs a request with the server stopped, then starts it again. */
    void withServerDown(Runnable run) throws Exception {
        int port = server.port();
        server.stop();
        try {
            run.run();
        } finally {
            // Restarting on the old port keeps URLs the SDK already built usable; it runs in
            // finally so a failing run still gets the server back.
            server = StubServer.start(port);
        }
    }
}
