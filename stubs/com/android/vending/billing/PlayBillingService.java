/*
 * Purchases live only in the in-memory owned map, which completeBuy fills and consumePurchase
 * empties, so each new instance starts with nothing owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (the Play Store app's side of
 * IInAppBillingService, API 3), for tests and tries on this machine. It is not Google Play and
 * takes no payment. It supports in-app items, knows a small product list (PRODUCTS), owns nothing
 * and lets no purchase complete: its buy screen (the BUY_INTENT of getBuyIntent) is not shown
 * here, and cancelBuy() is what it ends with. Only a test's own call (completeBuy) gives the
 * player an owned purchase, and that purchase carries no valid Play signature, as no Play key
 * exists here: the SDK's signature check turns it down (-1003).
 * The host binds it, e.g. under Robolectric:
 * shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 * new Intent(PlayBillingService.BIND).setPackage("com.android.vending"), name, new PlayBillingService(app)).
 */
public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /** productId, price text, price in micros, currency */
    public static final String[][] PRODUCTS = {
            {"gem_100", "₩1,200", "1200000000", "KRW"},
            {"gem_500", "₩5,900", "5900000000", "KRW"}};

    private final Context context;
    // owned purchases: purchase token -> purchase JSON text
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    /** The buy screen asked for by the last getBuyIntent (extras: sku, developerPayload), or null. */
    public Intent buyScreen;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // Unlike Play, the type is not checked here: a subs query still lists the matching in-app
        // products.
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            return answer(5);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String[] p : PRODUCTS) {
            if (ids.contains(p[0])) {
                try {
                    details.add(new JSONObject().put("productId", p[0]).put("type", "inapp").put("price", p[1])
                            .put("price_amount_micros", Long.parseLong(p[2])).put("price_currency_code", p[3])
                            .put("title", p[0]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (product(sku) == null) {
            return answer(4);
        }
        if (ownedSku(sku)) {
            return answer(7);
        }
        buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * The type and continuation token are ignored, and no INAPP_CONTINUATION_TOKEN is returned, so
     * every owned purchase comes back in one page, whereas Play filters by type and may page.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String data : owned.values()) {
            skus.add(sku(data));
            signatures.add(noSignature());
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /**
     * What the buy screen ends with here (result code RESULT_CANCELED): the player cancels.
     */
    public synchronized Intent cancelBuy() {
        buyScreen = null;
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    /**
     * Test hook: the open buy screen ends paid (result code RESULT_OK). The item becomes owned
     * with this order id, and the result carries its data without a valid Play signature.
     */
    public synchronized Intent completeBuy(String orderId) throws JSONException {
        String token = "token-" + orderId;
        String data = new JSONObject().put("orderId", orderId).put("packageName", context.getPackageName())
                .put("productId", buyScreen.getStringExtra("sku")).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("developerPayload", buyScreen.getStringExtra("developerPayload"))
                .put("purchaseToken", token).toString();
        owned.put(token, data);
        buyScreen = null;
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", noSignature());
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    private static String[] product(String sku) {
        for (String[] p : PRODUCTS) {
            if (p[0].equals(sku)) {
                return p;
            }
        }
        return null;
    }

    private boolean ownedSku(String sku) {
        for (String data : owned.values()) {
            if (sku.equals(sku(data))) {
                return true;
            }
        }
        return false;
    }

    private static String sku(String data) {
        try {
            return new JSONObject(data).getString("productId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Play signs with its private key; none exists here, so the signature field says so.
    private static String noSignature() {
        return Base64.encodeToString("not signed: no Play key here".getBytes(), Base64.NO_WRAP);
    }
}
