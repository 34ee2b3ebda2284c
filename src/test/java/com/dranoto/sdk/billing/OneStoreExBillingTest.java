/*
 * Covers the ONE store path without the service app. There, a purchase goes through a web page in
 * OneStoreExActivity, while query and consume go straight to the server. A purchase registers the
 * order with /BillingPayload and then loads the server's /IamPort/Billing page in the activity's
 * WebView. The page answers through the IamPort JavaScript interface, whose onResult gives the
 * game its result and finishes the activity. No script runs here, so openPage reads the call out
 * of the page's HTML and makes it on the bridge. Receipts added with addReceipt give query and
 * consume something to find.
 */
package com.dranoto.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.billing.onestore3.OneStorePurchaseManager;

import com.dranoto.sdk.billing.BillingCallback.BillingResult;
import com.dranoto.sdk.billing.onestoreex.OneStoreExActivity;
import com.dranoto.sdk.util.DranoToSdkCommon.AppData;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * ONE store through the web billing page (no onestore_externalbilling): PurchaseManager ->
 * OneStoreExActivity and the server's /BillingPayload, /IamPort/Billing, QueryConsume and Consume.
 */
public class OneStoreExBillingTest extends OneStoreTestBase {

    /** Android starts the billing activity; runs until the game has its answer or the page is open. */
    OneStoreExActivity runUntilAnswerOrPage() {
        // Discards the for-result record of the start; the intent is taken from the plain start
        // queue.
        shadowOf(game).getNextStartedActivityForResult();
        OneStoreExActivity activity = Robolectric.buildActivity(OneStoreExActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // Stops when the server's refusal has reached results or when the WebView has been given
        // the page URL.
        idleUntil(() -> !results.isEmpty() || shadowOf(activity.webView).getLastLoadedUrl() != null);
        return activity;
    }

    /** The page in the WebView, run as a browser would: it calls the IamPort bridge. */
    void openPage(OneStoreExActivity activity) throws Exception {
        String page;
        // The WebView here only records the URL, so the page is fetched from the server directly.
        try (InputStream in = new URL(shadowOf(activity.webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Finds the first IamPort.onResult(bool, "text") call in the page; the text may not
        // contain a quote, and the assertion prints the page when none is found.
        Matcher call = Pattern.compile("IamPort\\.onResult\\((true|false), \"([^\"]*)\"\\)").matcher(page);
        assertTrue(page, call.find());
        bridge(activity).onResult(Boolean.parseBoolean(call.group(1)), call.group(2));
    }

    OneStoreExActivity.JavascriptBridge bridge(OneStoreExActivity activity) {
        // The object the activity registered under the name IamPort.
        return (OneStoreExActivity.JavascriptBridge) shadowOf(activity.webView).getJavascriptInterface("IamPort");
    }

    void purchase() {
        PurchaseManager.getInstance().purchase(game, "gem_100", "order-1", "ch-1", callback());
    }

    @Test
    public void theStoreIsTheWebBilling() {
        assertTrue(PurchaseManager.getInstance() instanceof OneStorePurchaseManager);
    }

    @Test
    public void purchaseOpensTheBillingPageWhichAnswersUnpaid() throws Exception {
        login();
        purchase();
        OneStoreExActivity activity = runUntilAnswerOrPage();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // The page URL carries install=UNKNOWN_INSTALLER and a sim parameter; the payload reaches
        // the server as a map of o and c.
        assertTrue(url, url.contains("/IamPort/Billing?install=UNKNOWN_INSTALLER&sim="));
        assertEquals(Map.of("o", "order-1", "c", "ch-1"), server.requests("/BillingPayload").get(0).body.get("payload"));

        openPage(activity);
        // The page answers false, which the game gets as 6 with the page's message.
        assertEquals(6, only().getResponse());
        assertEquals("Not paid: gem_100 (billing stand-in)", only().getMessage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPaidPageGivesTheGameTheEncryptedReceipt() throws Exception {
        login();
        purchase();
        OneStoreExActivity activity = runUntilAnswerOrPage();
        bridge(activity).onResult(true, "{\"billing_token\":\"t\"}");
        JSONObject sealed = new JSONObject(((BillingCallback.PurchaseResult) only()).getPurchaseResult());
        // A paid answer gives the game a JSON object with key and data fields rather than the
        // plain receipt.
        assertTrue(sealed.has("key") && sealed.has("data"));
    }

    @Test
    public void queryConsumableGivesTheServersReceipts() throws Exception {
        login();
        PurchaseManager.getInstance().queryConsumable(game, callback());
        idleUntil(() -> results.size() == 1);
        assertTrue(results.get(0).isSuccess());
        // With no receipts on the server the query succeeds with a null result.
        assertNull(results.get(0).result);

        server.addReceipt(AppData.LazyHolder.INSTANCE.userToken, "gem_100", "ORD-1");
        PurchaseManager.getInstance().queryConsumable(game, callback());
        idleUntil(() -> results.size() == 2);
        // Once a receipt exists the result is returned in the same form with a key.
        assertTrue(new JSONObject(results.get(1).result).has("key"));
    }

    @Test
    public void consumeInBothFormsConsumesTheServersReceipts() {
        login();
        String token = AppData.LazyHolder.INSTANCE.userToken;
        server.addReceipt(token, "gem_100", "ORD-1");
        server.addReceipt(token, "gem_500", "ORD-2");
        PurchaseManager.getInstance().consume(game, "gem_100", "ORD-1", callback());
        idleUntil(() -> results.size() == 1);
        // ORD-2 is on the server but ORD-9 is not, so this receipt counts one success, as did the
        // first form for ORD-1.
        PurchaseManager.getInstance().consume(game, new ConsumableReceipt("gem_500", "ORD-2").put("gem_100", "ORD-9"), callback());
        idleUntil(() -> results.size() == 2);
        assertEquals(1, ((BillingCallback.ConsumeResult) results.get(0)).getSuccessCount());
        assertEquals(1, ((BillingCallback.ConsumeResult) results.get(1)).getSuccessCount());
        PurchaseManager.getInstance().consume(game, new ConsumableReceipt(), callback());
        // An empty receipt answers 2 during the call, with no idling needed.
        assertEquals(2, results.get(2).getResponse());
    }

    @Test
    public void queryProductsRejectsAnInvalidList() {
        PurchaseManager.getInstance().queryProducts(game, (String[]) null, callback());
        // A null array answers 4 during the call.
        assertEquals(4, only().getResponse());
    }

    @Test
    public void serverErrorsReachEachCallback() throws Exception {
        AppData.LazyHolder.INSTANCE.userToken = "not-a-token";
        purchase();
        // Only the purchase needs its activity built; query and consume call the server without
        // one, giving three results from three paths.
        runUntilAnswerOrPage();
        PurchaseManager.getInstance().queryConsumable(game, callback());
        PurchaseManager.getInstance().consume(game, "gem_100", "ORD-1", callback());
        idleUntil(() -> results.size() == 3);
        for (BillingResult result : results) {
            assertEquals(1001, result.getResponse());
            // All three report 1001 with the server's code and text joined by a colon.
            assertEquals("1221:Unknown user_token, need login", result.getMessage());
        }
    }

    @Test
    public void networkFailuresReachEachCallback() throws Exception {
        login();
        withServerDown(() -> {
            purchase();
            runUntilAnswerOrPage();
            PurchaseManager.getInstance().queryConsumable(game, callback());
            PurchaseManager.getInstance().consume(game, "gem_100", "ORD-1", callback());
            // The idling happens inside, before the server restarts, so every request meets the
            // stopped server.
            idleUntil(() -> results.size() == 3);
        });
        for (BillingResult result : results) {
            assertEquals(1002, result.getResponse());
        }
        // Each gets 1002, and the first one, the purchase, says "network error".
        assertEquals("network error", results.get(0).getMessage());
    }
}
