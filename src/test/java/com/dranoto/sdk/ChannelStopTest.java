/*
 * Starts a game activity, logs in and enters a channel, then checks that after the first IN report
 * no more follow across time passing and a pause and resume. The settings served are the default
 * file with nextsec rewritten to 0.
 */
package com.dranoto.sdk;

import static com.dranoto.sdk.TrackingPushTest.IN;
import static com.dranoto.sdk.TrackingPushTest.clock;
import static com.dranoto.sdk.TrackingPushTest.sent;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

/** Channel tracking with a server that answers nextsec 0: the channel reports stop. */
public class ChannelStopTest extends SdkTestBase {
    static {
        // Runs at class load, ahead of every test here, writing a temporary copy and pointing the
        // stub.settings property at it.
        try {
            Path settings = Files.createTempFile("settings", ".json");
            // The pattern takes the key, any spaces and the digits; replaceFirst changes only the
            // first match and leaves the text as is when none is found.
            Files.writeString(settings, Files.readString(Paths.get(StubServer.DEFAULT_SETTINGS))
                    .replaceFirst("\"nextsec\": *\\d+", "\"nextsec\": 0"));
            System.setProperty("stub.settings", settings.toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    public void nextsec0StopsTheReports() throws Exception {
        ActivityController<TrackingPushTest.GameActivity> game =
                Robolectric.buildActivity(TrackingPushTest.GameActivity.class).setup();
        logIn("stop-player");
        PangSdk.getInstance().enterChannel("ch1");
        idleUntil(() -> sent(IN).size() == 1);
        clock(3600);
        game.pause();
        clock(1);
        game.resume();
        clock(3600);
        assertEquals(1, sent(IN).size());
    }
}
