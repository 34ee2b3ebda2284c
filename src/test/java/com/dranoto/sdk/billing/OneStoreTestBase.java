package com.dranoto.sdk.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.SdkTestBase;
import com.dranoto.sdk.billing.BillingCallback.BillingResult;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.network.vo.RequestLogin;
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
        PangApplication.pangAppId = "com.dranoto.test.onestore";
    }

    Activity game;
    List<BillingResult> results = new ArrayList<>();

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Game information and a logged-in user, as after init and login. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    void login() {
        List<Request> done = new ArrayList<>();
        Request.OnRequestListener l = new Request.OnRequestListener() {
            public void onSuccess(Request r) { done.add(r); }
            public void onError(Request r) { throw new AssertionError("no answer"); }
        };
        new GetGameInformation().send(l);
        new RequestLogin("google", "onestore-player", null).send(l);
        idleUntil(() -> done.size() == 2);
        for (Request r : done) {
            if (r instanceof GetGameInformation) {
                AppData.LazyHolder.INSTANCE.gameInfo = ((GetGameInformation) r).getData();
            } else {
                AppData.LazyHolder.INSTANCE.userToken = ((RequestLogin) r).getData().getUserToken();
            }
        }
    }

    <T extends BillingResult> BillingCallback<T> callback() {
        return new BillingCallback<T>() {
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
            server = StubServer.start(port);
        }
    }
}
