/*
 * Sends the SDK's request classes to the StubServer inherited from SdkTestBase and checks both the
 * parsed reply and the body the server recorded, which last(path) fetches. Requests go through
 * send or ok, which wait in idleUntil until a listener callback fires. Requests that act for a
 * player read DranoToSdkCommon.getAppData().userToken, so tests set it first, directly or through
 * login. The server keeps accounts, withdrawals and receipts between the requests of a test, so
 * one test can chain login, withdraw, recover and login again.
 */
package com.dranoto.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dranoto.sdk.SdkTestBase;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.network.vo.CountryCode;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.network.vo.InTheChannel;
import com.dranoto.sdk.network.vo.LeaveChannel;
import com.dranoto.sdk.network.vo.OneExConsume;
import com.dranoto.sdk.network.vo.OneExQueryConsume;
import com.dranoto.sdk.network.vo.PushClicked;
import com.dranoto.sdk.network.vo.RequestAdId;
import com.dranoto.sdk.network.vo.RequestInstallReferrer;
import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.network.vo.RequestRecover;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.UpdatePushFlag;
import com.dranoto.sdk.network.vo.UserData;
import com.dranoto.sdk.network.vo.Withdraw;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.StubServer;

/**
 * The SDK's request classes against the backend stand-in: one test per endpoint family, then the
 * reply envelope's error paths.
 */
public class NetworkTest extends SdkTestBase {

    /**
     * Stores whichever callback the request fires; send treats either field becoming non-null as
     * the end of the request.
     */
    static final class Reply<T extends Request> implements Request.OnRequestListener<T> {
        T ok;
        T error;

        @Override
        public void onSuccess(T request) {
            ok = request;
        }

        @Override
        public void onError(T request) {
            error = request;
        }
    }

    /** A request to an address of the test's own, for replies the stand-in never gives. */
    public static final class Probe extends PSRequest<Probe> {
        private final String url;

        Probe(String url) {
            this.url = url;
        }

        @Override
        public String getRequestBaseUrl() {
            return url;
        }

        @Override
        public String getPath() {
            return "";
        }

        @Override
        public boolean isLanguageRequired() {
            return false;
        }
    }

    /**
     * Fires the request and waits in idleUntil until a callback has stored it. Error paths are
     * read from reply.error here, and success paths go through ok.
     */
    static <T extends Request> Reply<T> send(PSRequest<T> request) {
        Reply<T> reply = new Reply<>();
        request.send(reply);
        idleUntil(() -> reply.ok != null || reply.error != null);
        return reply;
    }

    /**
     * onSuccess also carries refusals that the server sends in the reply body, such as an unknown
     * token, so passing here does not prove success is true.
     */
    static <T extends Request> T ok(PSRequest<T> request) {
        Reply<T> reply = send(request);
        assertNotNull("onSuccess", reply.ok);
        return reply.ok;
    }

    /**
     * The newest record wins, so this must run right after the request it checks; with no record
     * for the path, get(-1) throws IndexOutOfBoundsException.
     */
    static StubServer.Recorded last(String path) {
        List<StubServer.Recorded> list = server.requests(path);
        return list.get(list.size() - 1);
    }

    /** Logs in as a new google player and keeps the user token as the SDK does. */
    static String login(String platformId) {
        String token = ok(new RequestLogin("google", platformId, null)).getData().getUserToken();
        // Without a stored token, UpdatePushFlag fails with 1220 and nothing reaches the server
        // (pushFlagsNeedALogin).
        DranoToSdkCommon.getAppData().userToken = token;
        return token;
    }

    @Test
    public void gameInformationAndCountryComeBackMapped() throws Exception {
        GetGameInformation.Data info = ok(new GetGameInformation()).getData();
        // The server builds its page links on its own port, so the expected URLs are derived from
        // server.port().
        String base = "http://127.0.0.1:" + server.port();
        assertEquals("Confirm", info.getGameNotice().getFormat());
        assertEquals(base + "/pages/exit-notice", info.getGlobalNotice().getDesc());
        assertEquals(base + "/pages/privacy", info.getPrivacyPolicy());
        assertEquals("stub-naver-client-id", info.getNaver().getClientId());
        assertEquals(12345, info.getNaver().getCafeId());
        assertEquals("stub-consumer-key", info.getNaver().getGlobal().getConsumerKey());
        assertEquals("en_channel", info.getNaver().getGlobal().getChannelCode().getString("en"));
        assertEquals("stub-onestore-app-id", info.getOnestoreAppId());
        assertEquals(base + "/pages/cs", info.getPgmpBaseurl());
        assertEquals("stub", new JSONObject(info.getPgmp()).getString("game_code"));
        assertEquals(2097150, info.getSdkLogFlag());
        assertFalse(info.getSdkPublickey().isEmpty());
        // The game-information call is recorded under the empty path and must carry the app id,
        // the x-api-key header and a language query.
        StubServer.Recorded get = last("");
        assertEquals("com.dranoto.test.google", get.appId);
        assertEquals("test-api-key", get.headers.get("x-api-key"));
        assertNotNull(get.query.get("language"));

        assertEquals("KR", ok(new CountryCode()).getCountry());
    }

    @Test
    public void loginKeepsOneAccountPerIdAndAWithdrawnOneUntilRecover() throws Exception {
        RequestLogin.Data first = ok(new RequestLogin("google", "player-1", "p1@example.com")).getData();
        // The same provider and platform id give back the same account and token; the same id
        // under facebook makes a separate account.
        RequestLogin.Data again = ok(new RequestLogin("google", "player-1", null)).getData();
        assertEquals("normal", again.getState());
        assertEquals(first.getAccountId(), again.getAccountId());
        assertEquals(first.getUserToken(), again.getUserToken());
        assertNotEquals(first.getAccountId(), ok(new RequestLogin("facebook", "player-1", null)).getData().getAccountId());
        assertEquals("android", new JSONObject(last("/Login").raw).getJSONObject("device").getString("os"));

        // Withdraw acts on the stored token, so the first login's token is installed before it.
        DranoToSdkCommon.getAppData().userToken = first.getUserToken();
        assertTrue(ok(new Withdraw(false)).success);
        // After a withdrawal, login still succeeds but reports withdraw and returnable; logging in
        // again does not restore the account.
        RequestLogin.Data withdrawn = ok(new RequestLogin("google", "player-1", null)).getData();
        assertEquals("withdraw", withdrawn.getState());
        assertTrue(withdrawn.isReturnable());
        RequestLogin.Data still = ok(new RequestLogin("google", "player-1", null)).getData();
        assertEquals("withdraw", still.getState());

        // Recovery takes the token from the withdrawn login reply, keeps the original account id,
        // and a later login returns the recovered token.
        RequestRecover.Data recovered = ok(new RequestRecover(still.getUserToken())).getData();
        assertEquals("normal", recovered.getState());
        assertEquals(first.getAccountId(), recovered.getAccountId());
        RequestLogin.Data back = ok(new RequestLogin("google", "player-1", null)).getData();
        assertEquals("normal", back.getState());
        assertEquals(recovered.getUserToken(), back.getUserToken());

        assertEquals("blocked", ok(new RequestLogin("google", "blocked-user", null)).getData().getState());
    }

    @Test
    public void pushFlagsNeedALogin() throws Exception {
        // With no token stored, this fails with 1220 and the server records no call.
        Reply<UpdatePushFlag> loggedOut = send(new UpdatePushFlag(true, false));
        assertEquals(1220, loggedOut.error.result);
        assertTrue(server.requests("/UpdatePushFlag").isEmpty());

        login("push-player");
        assertTrue(ok(new UpdatePushFlag(true, false)).success);
        // The second constructor argument, false here, arrives as allow_nighttime.
        assertEquals(false, new JSONObject(last("/UpdatePushFlag").raw).getBoolean("allow_nighttime"));
    }

    @Test
    public void trackingCallsArriveWithTheBodyTheRequestBuilds() throws Exception {
        login("tracked-player");
        InTheChannel channel = ok(new InTheChannel("world-1"));
        assertEquals(60, channel.getData().getNextsec());
        RequestInstallReferrer referrer = new RequestInstallReferrer("ad-1", "com.android.vending");
        referrer.setReferrer(new JSONObject().put("url", "utm_source=test").put("clicktime", 5L));
        // UserData's JSON text holds non-ASCII characters, so the comparison below also checks
        // that they survive encoding.
        PSRequest<?>[] calls = {channel, new LeaveChannel(), new UserData("{\"character_added\":[\"서버1\",\"용사\"]}"),
                new RequestAdId("google", "ad-1"), new PushClicked(7), referrer,
                new SDKLog.Builder(2, "login").put("type", 1).build()};
        for (PSRequest<?> call : calls) {
            // The channel request was already sent above; sending it again would only record it
            // twice.
            if (call != channel) {
                ok(call);
            }
            // The received body must equal the request's own serialization exactly; the path
            // serves as the failure message.
            assertEquals(call.getPath(), API.toJsonString(call), last(call.getPath()).raw);
        }
    }

    @Test
    public void billingTokenAndTheReceiptsTheUserHolds() throws Exception {
        String token = login("buyer");
        BillingPayload payload = ok(new BillingPayload("onestore", "gem100", new JSONObject("{\"o\":\"p\",\"c\":\"ch\"}")));
        assertFalse(payload.getData().getBillingToken().isEmpty());
        assertEquals(0, ok(new OneExQueryConsume()).getReceipt().length());

        // addReceipt gives the player one unconsumed receipt: the query returns it by order id,
        // consuming counts one success, and the next query is empty.
        server.addReceipt(token, "gem100", "order-1");
        JSONArray receipts = ok(new OneExQueryConsume()).getReceipt();
        assertEquals("order-1", receipts.getJSONObject(0).getString("orderId"));
        assertEquals(1, ok(new OneExConsume(receipts)).getSuccessCount());
        assertEquals(0, ok(new OneExQueryConsume()).getReceipt().length());
    }

    @Test
    public void failedRepliesReachTheRightCallback() throws Exception {
        DranoToSdkCommon.getAppData().userToken = "unknown-token";
        // The unknown token is refused in the reply body, yet the reply comes through onSuccess,
        // with success false, UNKNOWN_TOKEN and a message.
        UpdatePushFlag refused = ok(new UpdatePushFlag(true, true));
        assertFalse(refused.success);
        assertEquals(StubServer.UNKNOWN_TOKEN, refused.result);
        assertNotNull(refused.message);

        // Port 0 takes a free port. Every path answers 200 with a result-only body, except
        // /no-body, which answers 500 with no body (length -1).
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = "{\"result\":1100}".getBytes();
            boolean empty = ex.getRequestURI().getPath().equals("/no-body");
            ex.sendResponseHeaders(empty ? 500 : 200, empty ? -1 : body.length);
            if (!empty) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        // A 200 reply that has a result but no message reaches onError with that result, unlike
        // the refusal above.
        assertEquals(1100, send(new Probe(base + "/no-message")).error.result);
        assertEquals(500, send(new Probe(base + "/no-body")).error.responseCode);
        // Once this server is stopped, nothing listens on the port, so onError reports
        // responseCode -1.
        http.stop(0);
        assertEquals(-1, send(new Probe(base)).error.responseCode);
    }
}
