/*
 * Exercises the game-facing billing calls when the mcc450 resource configuration selects the ONE
 * store service app. Each call makes the game start OneStoreActivity. That activity binds
 * InAppPurchaseBinder through the package manager and talks to the server. installStore must run
 * before a call for the service to be found; without it the activity answers 520 and offers an
 * install dialog. runUntilAnswer builds the started activity and idles until an answer reaches
 * results or a purchase screen is launched. buy drives one purchase through that screen.
 * store.calls records the service methods in call order, so tests can see how far each flow got.
 */
package com.dranoto.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.billing.onestore.callback.OneStoreBillingManager;

import com.dranoto.sdk.billing.BillingCallback.BillingResult;
import com.dranoto.sdk.billing.onestore.OneStoreActivity;
import com.dranoto.sdk.util.DranoToSdkCommon.AppData;
import com.onestore.extern.iap.InAppPurchaseBinder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/**
 * ONE store through the ONE store service app (onestore_externalbilling true, qualifier mcc450):
 * PurchaseManager -> OneStoreActivity -> the service stand-in InAppPurchaseBinder and the server.
 */
@Config(qualifiers = "mcc450")
public class OneStoreBillingTest extends OneStoreTestBase {
    /**
     * A purchase record for gem_100 with order ONE-1, used both as a purchase-screen answer and as
     * an owned purchase.
     */
    static final String PURCHASE = "{\"orderId\":\"ONE-1\",\"packageName\":\"com.dranoto.sdk\",\"productId\":\"gem_100\","
            + "\"purchaseTime\":1,\"purchaseId\":\"P1\",\"developerPayload\":\"x\"}";
    /**
     * A signature that does not verify for PURCHASE, so every flow that checks it fails.
     */
    static final String NOT_SIGNED = "bm90IHNpZ25lZA==";

    /**
     * A new binder per test instance, so calls and owned purchases begin empty.
     */
    InAppPurchaseBinder store = new InAppPurchaseBinder();

    /** The ONE store service app on the device, serving the stand-in. */
    void installStore() {
        PackageInfo info = new PackageInfo();
        info.packageName = InAppPurchaseBinder.PACKAGE;
        // Installing the package lets the SDK see the service app; the filter and the bind mapping
        // make bindService with the service action connect to store.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName service = new ComponentName(InAppPurchaseBinder.PACKAGE, "com.onestore.extern.iap.InAppPurchaseService");
        Intent bind = new Intent("com.onestore.extern.iap.InAppBillingService.ACTION").setComponent(service);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
    }

    /** Android starts the activity the SDK asked for; runs until the game has its answer or a screen opens. */
    OneStoreActivity runUntilAnswer() {
        int before = results.size();
        // Discards the for-result record of the game's start so later calls see only their own;
        // the intent itself is taken from the plain start queue below.
        shadowOf(game).getNextStartedActivityForResult();
        Intent start = shadowOf(game).getNextStartedActivity();
        OneStoreActivity activity = Robolectric.buildActivity(OneStoreActivity.class, start).setup().get();
        // Compares with the count before this call, so a later call in one test waits for its own
        // answer; a purchase instead stops when the store's screen is launched.
        idleUntil(() -> results.size() > before || shadowOf(activity).peekNextStartedActivityForResult() != null);
        return activity;
    }

    /** A purchase up to the ONE store purchase screen, which then answers with this result. */
    BillingResult buy(Intent screenAnswer) {
        installStore();
        login();
        PurchaseManager.getInstance().purchase(game, "gem_100", "order-1", "ch-1", callback());
        OneStoreActivity activity = runUntilAnswer();
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The store's purchase screen is launched with request code 1001 and carries the order
        // JSON as developerPayload.
        assertEquals(1001, screen.requestCode);
        assertEquals("{\"o\":\"order-1\",\"c\":\"ch-1\"}", screen.intent.getStringExtra("developerPayload"));
        // The screen answers RESULT_OK with screenAnswer's extras, whose responseCode decides the
        // outcome.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, screenAnswer);
        idleUntil(() -> !results.isEmpty());
        assertTrue(activity.isFinishing());
        // only() asserts exactly one result, so a second callback for the same purchase fails the
        // test.
        return only();
    }

    @Test
    public void theStoreIsTheOneStoreService() {
        // The mcc450 configuration makes the PurchaseManager instance a OneStoreBillingManager.
        assertTrue(PurchaseManager.getInstance() instanceof OneStoreBillingManager);
    }

    @Test
    public void purchaseGoesToTheStoreAndEndsAtTheSignatureCheck() {
        // the screen answers with a purchase that no ONE store key signed
        BillingResult result = buy(new Intent().putExtra("responseCode", 0)
                .putExtra("purchaseData", PURCHASE).putExtra("purchaseSignature", NOT_SIGNED));
        // Even with responseCode 0 the purchase fails at the signature check, giving 1002.
        assertEquals(1002, result.getResponse());
        assertEquals("purchase signature verification error", result.getMessage());
        StubServer.Recorded payload = server.requests("/BillingPayload").get(0);
        assertEquals("onestore", payload.body.get("market"));
        assertEquals("gem_100", payload.body.get("productID"));
        // The store was asked for support, product details and a buy intent for gem_100, in that
        // order, and for nothing after the failed check.
        assertEquals(List.of("isBillingSupported", "getProductDetails", "getBuyIntentEx gem_100"), store.calls);
    }

    @Test
    public void aPurchaseFromAnAbnormalAppIs510() {
        // responseCode 12 from the screen reaches the game as 510.
        assertEquals(510, buy(new Intent().putExtra("responseCode", 12)).getResponse());
    }

    @Test
    public void queryConsumableFindsNothingOwned() {
        installStore();
        PurchaseManager.getInstance().queryConsumable(game, callback());
        runUntilAnswer();
        assertTrue(only().isSuccess());
        assertNull(((BillingCallback.QueryResult) only()).getQueryResult());
        // Querying needs no login; the store is asked for support and then purchases, and an empty
        // purchase list gives success with a null result.
        assertEquals(List.of("isBillingSupported", "getPurchases"), store.calls);
    }

    @Test
    public void consumeInBothFormsFindsNothingToConsume() {
        installStore();
        PurchaseManager.getInstance().consume(game, "gem_100", "ONE-1", callback());
        runUntilAnswer();
        // A receipt with two pairs still yields one callback, so the two forms add exactly two
        // results.
        PurchaseManager.getInstance().consume(game, new ConsumableReceipt("gem_100", "ONE-1").put("gem_500", "ONE-2"), callback());
        runUntilAnswer();
        assertEquals(2, results.size());
        for (BillingResult result : results) {
            assertEquals(12, result.getResponse());
            // With nothing owned each form answers 12 with "Invalid product id".
            assertEquals("Invalid product id", result.getMessage());
        }
    }

    @Test
    public void queryProductsGivesTheStoresDetails() throws Exception {
        installStore();
        // The array form; "unknown" is missing from the store's answer, leaving one product.
        PurchaseManager.getInstance().queryProducts(game, new String[]{"gem_100", "unknown"}, callback());
        runUntilAnswer();
        JSONArray products = new JSONArray(((BillingCallback.ProductsResult) only()).getProductsResult());
        assertEquals(1, products.length());
        JSONObject gem = products.getJSONObject(0);
        assertEquals("gem_100", gem.getString("productID"));
        assertEquals(1200.0, gem.getDouble("amount"), 0);
        assertEquals("KRW", gem.getString("currency"));
        assertTrue(gem.getString("price").contains("1,200"));

        PurchaseManager.getInstance().queryProducts(game, "not a list", callback());
        // Text that is not a JSON array answers 4 during the call without starting an activity, so
        // it is already the second result.
        assertEquals(4, results.get(1).getResponse());
    }

    /**
     * mcc450-mnc05 selects the configuration without the game's key: the answer is 5 before the
     * store is called at all.
     */
    @Test
    @Config(qualifiers = "mcc450-mnc05")
    public void withoutTheGamesKeyNothingStarts() {
        installStore();
        PurchaseManager.getInstance().queryConsumable(game, callback());
        runUntilAnswer();
        assertEquals(5, only().getResponse());
        assertTrue(store.calls.isEmpty());
    }

    @Test
    public void withoutTheServiceAppThePlayerIsAskedToInstallIt() {
        // installStore is not called, so the service app is absent.
        PurchaseManager.getInstance().purchase(game, "gem_100", "order-1", "ch-1", callback());
        OneStoreActivity activity = runUntilAnswer();
        // The game gets 520 while the activity stays up with the install dialog.
        assertEquals(520, only().getResponse());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("원스토어 서비스 설치"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work the click queued runs before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onestore://common/product/OA00018282", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void serverErrorAndNetworkFailureEndThePurchase() throws Exception {
        installStore();
        // An unknown token makes /BillingPayload fail; the server's code and text come back joined
        // as "1221:..." under response 1001.
        AppData.LazyHolder.INSTANCE.userToken = "not-a-token";
        PurchaseManager.getInstance().purchase(game, "gem_100", "order-1", "ch-1", callback());
        runUntilAnswer();
        assertEquals(1001, results.get(0).getResponse());
        assertEquals("1221:Unknown user_token, need login", results.get(0).getMessage());

        // With the server stopped the request cannot connect, so the second purchase ends with
        // 1002.
        withServerDown(() -> {
            PurchaseManager.getInstance().purchase(game, "gem_100", "order-1", "ch-1", callback());
            runUntilAnswer();
        });
        assertEquals(1002, results.get(1).getResponse());
    }

    @Test
    public void anOwnedPurchaseWithABadSignatureFailsQueryAndConsume() {
        installStore();
        // The store now owns PURCHASE with the failing signature, so query and consume both find
        // it and answer 1002.
        store.addPurchase(PURCHASE, NOT_SIGNED);
        PurchaseManager.getInstance().queryConsumable(game, callback());
        runUntilAnswer();
        PurchaseManager.getInstance().consume(game, "gem_100", "ONE-1", callback());
        runUntilAnswer();
        assertEquals(1002, results.get(0).getResponse());
        assertEquals(1002, results.get(1).getResponse());
        // Each call checks support afresh before listing purchases; consume never reaches a
        // consume call because the check fails first.
        assertEquals(List.of("isBillingSupported", "getPurchases", "isBillingSupported", "getPurchases"), store.calls);
    }
}
