/*
 * Drives the game-facing billing calls along the Google Play path. Each call makes the game
 * Activity start GooglePurchaseActivity, which the tests build from the recorded intent. That
 * activity registers the order with the server's /BillingPayload and talks to the
 * PlayBillingService bound in setUp. Result keeps the single answer a call delivers, and await
 * idles until it arrives. closeBuyScreen feeds the buy screen's outcome back through
 * onActivityResult. Tests check response codes, the payload sent to the server, the buy intent's
 * extras, and that the activity finishes once it has answered.
 */
package com.dranoto.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;
import com.dranoto.sdk.SdkTestBase;
import com.dranoto.sdk.billing.playstore.GooglePurchaseActivity;
import com.dranoto.sdk.util.DranoToSdkCommon;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * Google Play billing (pang_app_id "com.dranoto.test.google"), as a game calls it, against the
 * server stand-in and PlayBillingService, which the test binds as the host would.
 */
public class GoogleBillingTest extends SdkTestBase {
    Activity game;
    PlayBillingService play;

    /**
     * Holds the result delivered to onResult; it stays null until then, which is what await and
     * startPurchase poll on, so each call needs its own instance.
     */
    static class Result<T extends BillingCallback.BillingResult> extends BillingCallback<T> {
        T value;

        @Override
        public void onResult(T result) {
            value = result;
        }
    }

    @Before
    public void setUp() {
        // A new service per test, so buyScreen and owned purchases start empty; mapping it to the
        // Play bind intent for com.android.vending makes the SDK's bindService connect to it.
        play = new PlayBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingService.BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayBillingService"), play);
        // setup() takes the game through create, start and resume, so activities the SDK starts
        // from it are recorded on its shadow.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // The system starts the SDK's activity that the game's call asked for.
    GooglePurchaseActivity openPurchaseActivity() {
        // Pops the oldest intent the game started, so each billing call must be matched by exactly
        // one call to this method, in order.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(GooglePurchaseActivity.class.getName(), started.getComponent().getClassName());
        // Building from the very intent the SDK sent gives the activity the same extras the system
        // would deliver.
        return Robolectric.buildActivity(GooglePurchaseActivity.class, started).setup().get();
    }

    <T extends BillingCallback.BillingResult> T await(Result<T> result) {
        // Results arrive only after binding and server calls have run on the idled loopers, so
        // reading value at once could still see null.
        idleUntil(() -> result.value != null);
        return result.value;
    }

    // The Play buy screen closes; Android hands its result to the activity that started it.
    void closeBuyScreen(GooglePurchaseActivity gpa, int resultCode, Intent data) {
        // Reuses the request code of the activity's last intent-sender launch, so the result
        // reaches the same branch as a real buy; only valid after startPurchase saw that launch.
        shadowOf(gpa).callOnActivityResult(shadowOf(gpa).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    GooglePurchaseActivity startPurchase(Result<BillingCallback.PurchaseResult> result) {
        PurchaseManager.getInstance().purchase(game, "gem_100", "order-1", "ch-7", result);
        GooglePurchaseActivity gpa = openPurchaseActivity();
        // Stops at whichever comes first: an early answer, such as the server refusing the
        // payload, or the Play buy screen being launched; callers assert which one happened.
        idleUntil(() -> result.value != null || shadowOf(gpa).getLastIntentSenderRequest() != null);
        return gpa;
    }

    @Test
    public void purchaseRegistersThePayloadAndOpensPlayBuyScreenThatEndsCancelled() throws Exception {
        logIn("player-1");
        Result<BillingCallback.PurchaseResult> result = new Result<>();
        GooglePurchaseActivity gpa = startPurchase(result);

        // The first /BillingPayload request the server recorded; its body is the parsed JSON as a
        // map.
        Map<String, Object> body = server.requests("/BillingPayload").get(0).body;
        assertEquals("google", body.get("market"));
        assertEquals("gem_100", body.get("productID"));
        // The order id and channel passed to purchase travel as {"o":"order-1","c":"ch-7"}; both
        // sides are printed as JSONObject so they are compared in the same form.
        JSONObject order = new JSONObject().put("o", "order-1").put("c", "ch-7");
        assertEquals(order.toString(), new JSONObject((Map<?, ?>) body.get("payload")).toString());
        assertEquals("gem_100", play.buyScreen.getStringExtra("sku"));
        // The same order JSON is handed to Play as developerPayload, matching what was registered
        // with the server.
        assertEquals(order.toString(), play.buyScreen.getStringExtra("developerPayload"));

        closeBuyScreen(gpa, Activity.RESULT_CANCELED, play.cancelBuy());
        // A cancelled buy screen gives the game -1005 and ends the activity.
        assertEquals(-1005, result.value.getResponse());
        assertTrue(gpa.isFinishing());
    }

    @Test
    public void queryConsumableWithNothingOwnedGivesNullResult() {
        Result<BillingCallback.QueryResult> result = new Result<>();
        PurchaseManager.getInstance().queryConsumable(game, result);
        GooglePurchaseActivity gpa = openPurchaseActivity();

        assertTrue(await(result).isSuccess());
        // With nothing owned the query succeeds but carries null, not an empty list.
        assertNull(result.value.getQueryResult());
        assertTrue(gpa.isFinishing());
    }

    @Test
    public void consumeWithNothingOwnedAnswers12InBothForms() {
        Result<BillingCallback.ConsumeResult> byIds = new Result<>();
        PurchaseManager.getInstance().consume(game, "gem_100", "GPA.1", byIds);
        // Every consume starts its own purchase activity, so the second call needs a second
        // openPurchaseActivity.
        openPurchaseActivity();
        assertEquals(12, await(byIds).getResponse());

        Result<BillingCallback.ConsumeResult> byReceipt = new Result<>();
        // ConsumableReceipt holds several product and order pairs, and put returns the receipt so
        // pairs chain; both forms answer 12 when nothing is owned.
        PurchaseManager.getInstance().consume(game, new ConsumableReceipt("gem_100", "GPA.1").put("gem_500", "GPA.2"), byReceipt);
        openPurchaseActivity();
        assertEquals(12, await(byReceipt).getResponse());
    }

    @Test
    public void queryProductsGivesTheDetailsOfKnownProducts() throws Exception {
        Result<BillingCallback.ProductsResult> result = new Result<>();
        // The list is a JSON array in text; "unknown" is dropped, leaving two products.
        PurchaseManager.getInstance().queryProducts(game, "[\"gem_100\",\"gem_500\",\"unknown\"]", result);
        openPurchaseActivity();

        JSONArray products = new JSONArray(await(result).getProductsResult());
        assertEquals(2, products.length());
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            boolean gem100 = p.getString("productID").equals("gem_100");
            // price is the formatted text and amount the number, e.g. gem_100 gives "₩1,200" and
            // 1200.0 in KRW.
            assertEquals(gem100 ? "₩1,200" : "₩5,900", p.getString("price"));
            assertEquals(gem100 ? 1200.0 : 5900.0, p.getDouble("amount"), 0.001);
            assertEquals("KRW", p.getString("currency"));
        }
    }

    @Test
    public void invalidProductListAnswers4WithoutStartingBilling() {
        Result<BillingCallback.ProductsResult> fromText = new Result<>();
        PurchaseManager.getInstance().queryProducts(game, "gem_100", fromText);
        Result<BillingCallback.ProductsResult> fromArray = new Result<>();
        PurchaseManager.getInstance().queryProducts(game, new String[0], fromArray);

        // Both are rejected with 4 during the call itself: the results are read without idling and
        // no activity was started.
        assertEquals(4, fromText.value.getResponse());
        assertEquals(4, fromArray.value.getResponse());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * The mcc001 resource configuration lacks the licence key, so the query answers 5.
     */
    @Test
    @Config(qualifiers = "mcc001")
    public void missingLicenceKeyAnswers5() {
        Result<BillingCallback.QueryResult> result = new Result<>();
        PurchaseManager.getInstance().queryConsumable(game, result);
        openPurchaseActivity();
        assertEquals(5, await(result).getResponse());
    }

    @Test
    public void serverRefusingThePayloadAnswers1001() {
        // The server refuses /BillingPayload for a token it does not know, so the flow stops with
        // 1001 before the Play buy screen is requested.
        DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken = "token-the-server-does-not-know";
        Result<BillingCallback.PurchaseResult> result = new Result<>();
        GooglePurchaseActivity gpa = startPurchase(result);

        assertEquals(1001, result.value.getResponse());
        assertNull(play.buyScreen);
        assertTrue(gpa.isFinishing());
    }

    @Test
    public void paidPurchaseWithoutValidPlaySignatureIsRefusedEverywhere() throws Exception {
        logIn("player-1");
        Result<BillingCallback.PurchaseResult> purchase = new Result<>();
        GooglePurchaseActivity gpa = startPurchase(purchase);
        // completeBuy hands back a paid purchase of GPA.1 whose signature does not verify, so the
        // game gets -1003 instead of success.
        closeBuyScreen(gpa, Activity.RESULT_OK, play.completeBuy("GPA.1"));
        assertEquals(-1003, purchase.value.getResponse());

        // the owned purchase fails the same check when it is queried or consumed
        Result<BillingCallback.QueryResult> query = new Result<>();
        PurchaseManager.getInstance().queryConsumable(game, query);
        openPurchaseActivity();
        assertEquals(-1003, await(query).getResponse());

        Result<BillingCallback.ConsumeResult> consume = new Result<>();
        PurchaseManager.getInstance().consume(game, "gem_100", "GPA.1", consume);
        openPurchaseActivity();
        // -1003 rather than 12 shows that GPA.1 was found and refused, not missing.
        assertEquals(-1003, await(consume).getResponse());
    }
}
