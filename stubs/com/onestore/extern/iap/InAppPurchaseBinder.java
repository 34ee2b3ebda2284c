package com.onestore.extern.iap;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import app.billing.onestore.aidl.IInAppPurchaseService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ONE store in-app purchase service: the binder that the ONE store service app
 * (package com.skt.skaf.OA00018282, service com.onestore.extern.iap.InAppPurchaseService) hands to
 * OneStoreActivity. It is not the real service and takes no payment. It reads each call from its
 * Parcel as the SDK's IInAppPurchaseService.Stub.Proxy writes it (tx 1 isBillingSupported, 3
 * getProductDetails, 4 getBuyIntentEx, 5 getBuyIntentExWithOptions, 6 getPurchases, 7
 * consumePurchase) and answers: billing supported; the details of the small PRODUCTS list; a
 * purchase intent for the ONE store purchase screen, which is not here, so no purchase completes;
 * no purchases owned. Only a test's own addPurchase gives it an owned purchase (with whatever
 * signature the test has); consumePurchase removes an owned one, else answers 8 (not owned).
 * The host registers it with the app's bindService (in tests: Robolectric's ShadowApplication).
 * Test hook: calls lists each call by name, e.g. "getBuyIntentEx gem_100".
 */
public class InAppPurchaseBinder extends IInAppPurchaseService.Stub {
    public static final String DESCRIPTOR = "com.onestore.extern.iap.IInAppPurchaseService";
    public static final String PACKAGE = "com.skt.skaf.OA00018282";

    /** productId -> {price in won, title} */
    public static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("gem_100", new String[]{"1200", "100 Gems"});
        PRODUCTS.put("gem_500", new String[]{"5500", "500 Gems"});
    }

    public final List<String> calls = new ArrayList<>();
    private final List<String[]> owned = new ArrayList<>();

    /** Gives the user a purchase, as a completed payment would: {purchaseData JSON, signature}. */
    public synchronized void addPurchase(String purchaseData, String signature) {
        owned.add(new String[]{purchaseData, signature});
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName) {
        calls.add("isBillingSupported");
        return 0;
    }

    @Override
    public synchronized Bundle getProductDetails(int apiVersion, String packageName, String type, Bundle request) {
        calls.add("getProductDetails");
        ArrayList<String> details = new ArrayList<>();
        for (String id : request.getStringArrayList("productDetailList")) {
            String[] p = PRODUCTS.get(id);
            if (p != null) {
                details.add("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"" + p[0]
                        + "\",\"title\":\"" + p[1] + "\"}");
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("productDetailList", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntentEx(int apiVersion, String packageName, String productId, String productName,
                                              String productType, String developerPayload) {
        calls.add("getBuyIntentEx " + productId);
        if (!PRODUCTS.containsKey(productId)) {
            return answer(4);
        }
        Bundle answer = answer(0);
        answer.putParcelable("purchaseIntent", new Intent()
                .setComponent(new ComponentName(PACKAGE, "com.onestore.extern.iap.PurchaseScreen"))
                .putExtra("productId", productId).putExtra("developerPayload", developerPayload));
        return answer;
    }

    @Override
    public Bundle getBuyIntentExWithOptions(int apiVersion, String packageName, String productId, String productName,
                                            String productType, String developerPayload, Bundle extras) {
        return getBuyIntentEx(apiVersion, packageName, productId, productName, productType, developerPayload);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) {
        calls.add("getPurchases");
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] p : owned) {
            data.add(p[0]);
            signatures.add(p[1]);
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("purchaseDetailList", data);
        answer.putStringArrayList("purchaseSignatureList", signatures);
        return answer;
    }

    @Override
    public synchronized Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) {
        calls.add("consumePurchase " + purchaseId);
        for (String[] p : owned) {
            if (p[0].contains("\"purchaseId\":\"" + purchaseId + "\"")) {
                owned.remove(p);
                return answer(0);
            }
        }
        return answer(8);
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("responseCode", responseCode);
        return bundle;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 7) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        int apiVersion = data.readInt();
        String pkg = data.readString();
        Bundle answer;
        switch (code) {
            case 1:
                int supported = isBillingSupported(apiVersion, pkg);
                reply.writeNoException();
                reply.writeInt(supported);
                return true;
            case 3:
                String type = data.readString();
                answer = getProductDetails(apiVersion, pkg, type, readBundle(data));
                break;
            case 4:
            case 5:
                String id = data.readString();
                String name = data.readString();
                String productType = data.readString();
                String payload = data.readString();
                answer = code == 4 ? getBuyIntentEx(apiVersion, pkg, id, name, productType, payload)
                        : getBuyIntentExWithOptions(apiVersion, pkg, id, name, productType, payload, readBundle(data));
                break;
            case 6:
                answer = getPurchases(apiVersion, pkg, data.readString(), data.readString());
                break;
            case 7:
                answer = consumePurchase(apiVersion, pkg, data.readString());
                break;
            default:
                // 2 is not served by this stand-in
                return false;
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() == 0 ? new Bundle() : Bundle.CREATOR.createFromParcel(data);
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }
}
