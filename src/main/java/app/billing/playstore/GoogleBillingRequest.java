/*
 * Wraps the IInAppBillingService binder in a small state machine. startSetup binds and sets
 * setupDone, which the purchase step needs, while asyncInProgress with asyncOperation allows one
 * flagged async step at a time. Calls must follow setup, because service stays null until the
 * connection arrives. launchPurchaseFlow stores requestCode, purchasingItemType and
 * purchaseListener for the activity that receives the result. Failures become a
 * GoogleBillingException or BillingError carrying a service code or a client code: -1001 remote
 * call, -1002 bad response, -1003 bad signature, -1004 intent not sent, -1007 missing token.
 */
package app.billing.playstore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.billing.onestore.BillingUtils;

/**
 * Client of Google Play's in-app billing service (API 3, item type "inapp"). It binds to the Play
 * Store's service, then reads owned purchases and product details, starts the purchase screen and
 * consumes purchases. One asynchronous step runs at a time. GooglePurchaseActivity reads the
 * purchase result and releases the helper in onDestroy.
 */
public class GoogleBillingRequest {
    /**
     * Enables logDebug output; logError always logs.
     */
    public boolean debugLog;
    /**
     * Set only after the service reports in-app support; checkSetupDone tests it.
     */
    public boolean setupDone;
    /**
     * Once true, onServiceConnected ignores the service, checkNotDisposed throws, and ConsumeTask
     * skips its listeners.
     */
    public boolean disposed;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync. Every step that sets it must reach
     * flagEndAsync, or all later steps are refused.
     */
    public boolean asyncInProgress;
    /**
     * Empty when idle; names the running step in the refusal message.
     */
    public String asyncOperation = "";

    /**
     * Only the application context is kept, so the helper holds no activity.
     */
    public Context context;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    public IInAppBillingService service;
    /**
     * The same object must be passed to unbindService to release the binding.
     */
    public ServiceConnection serviceConnection;
    /**
     * Base64 X.509 RSA key (res google_license_key) that every purchase signature must verify with.
     */
    public String signatureBase64;

    // set by launchPurchaseFlow and read by GooglePurchaseActivity.onActivityResult
    public int requestCode;
    /**
     * Item type of the purchase in flight, kept for reading its result.
     */
    public String purchasingItemType;
    /**
     * Replaced on each successful launch; it receives the outcome of the purchase screen.
     */
    public PurchaseListener purchaseListener;

    public interface SetupListener {
        void onSetupFinished(BillingError result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingError result, Purchase purchase);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingError result, InventoryResult inventory);
    }

    public interface ConsumeListener {
        void onConsumeFinished(List<Purchase> purchases, List<BillingError> results);
    }

    /**
     * The key is stored as given and used for every signature check in queryInventory.
     */
    public GoogleBillingRequest(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items. The listener is
     * called on the main thread when the service answers, or at once when it cannot be bound.
     */
    public void startSetup(final SetupListener listener) {
        logDebug("Starting in-app billing setup.");
        // A new connection object is made on each setup call; its callbacks run on the main
        // thread.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection arriving after dispose is dropped, and no listener is called.
                if (disposed) {
                    return;
                }
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // 3 is the API version. Any nonzero response ends setup with that code and
                    // leaves setupDone false.
                    int response = service.isBillingSupported(3, context.getPackageName(), "inapp");
                    if (response != 0) {
                        listener.onSetupFinished(new BillingError(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingError(-1001, "RemoteException while setting up in-app billing."));
                    return;
                }
                // setupDone is set before the listener runs, so the listener can start a purchase
                // or query at once.
                setupDone = true;
                listener.onSetupFinished(new BillingError(0, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only service is cleared; setupDone stays true.
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricts the bind to the Play Store package.
        serviceIntent.setPackage("com.android.vending");
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // The code 3 is the service's Billing Unavailable code. The listener runs
            // synchronously here, before startSetup returns.
            listener.onSetupFinished(new BillingError(3, "Billing service unavailable on device."));
        }
    }

    public void checkNotDisposed() throws GoogleBillingException {
        if (disposed) {
            throw new GoogleBillingException(GoogleBillingException.DISPOSED, "The billing helper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) throws GoogleBillingException {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): billing helper is not set up.");
            throw new GoogleBillingException(GoogleBillingException.SETUP_NOT_DONE, "Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Refuses a second step while one is flagged: a query started during a purchase gets
     * ASYNC_IN_PROGRESS naming launchPurchaseFlow.
     */
    public void flagStartAsync(String operation) throws GoogleBillingException {
        if (asyncInProgress) {
            throw new GoogleBillingException(GoogleBillingException.ASYNC_IN_PROGRESS, "Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the flag unconditionally, so calling it when idle or twice only logs.
     */
    public void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * Asks the service for a buy intent and starts it for a result. The purchase result reaches
     * the activity's onActivityResult with this requestCode; a failure before the screen opens
     * goes to the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseListener listener, String extraData) throws GoogleBillingException {
        // Checks run in this order: disposed, then setup, then busy. Each throws before any state
        // changes.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // A blocking remote call to the Play service.
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            // On an error code the async flag is cleared before the listener runs, so the listener
            // may start another step.
            if (response != 0) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                flagEndAsync();
                listener.onPurchaseFinished(new BillingError(response, "Unable to buy item"), null);
                return;
            }

            // BUY_INTENT holds the PendingIntent of the purchase screen.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Saved only on this success path, just before the screen starts, so a failed launch
            // leaves the previous values.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = itemType;
            // The async flag is not cleared on this path, so the step is still marked in progress
            // when the method returns.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            flagEndAsync();
            listener.onPurchaseFinished(new BillingError(-1004, "Failed to send intent."), null);
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            flagEndAsync();
            listener.onPurchaseFinished(new BillingError(-1001, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Reads every owned in-app purchase and, when asked, the details of the owned products and of
     * moreSkus. Each purchase must verify with the licence key, or the whole query fails with
     * -1003. The calls block, so this runs off the main thread (InventoryQueryTask).
     */
    public InventoryResult queryInventory(boolean querySkuDetails, List<String> moreSkus) throws GoogleBillingException {
        // A local copy, so a disconnect during the query cannot change the reference mid-loop.
        IInAppBillingService service = this.service;
        String packageName = context.getPackageName();
        InventoryResult inventory = new InventoryResult();
        try {
            String continuationToken = null;
            // Pages through the owned items; the loop ends when the continuation token is null or
            // empty.
            do {
                Bundle ownedItems = service.getPurchases(3, packageName, "inapp", continuationToken);
                int response = getResponseCode(ownedItems);
                if (response != 0) {
                    throw new GoogleBillingException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are read by the same index, so each signature belongs to the
                // purchase text at that position.
                if (purchaseDataList == null || signatureList == null) {
                    throw new GoogleBillingException(-1002, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    // A single bad signature fails the whole query; no partial inventory is
                    // returned.
                    if (!BillingUtils.verifySignature(signatureBase64, purchaseData, signatureList.get(i))) {
                        logError("Purchase signature verification FAILED: " + purchaseData);
                        throw new GoogleBillingException(-1003, "Signature verification failed for an owned purchase.");
                    }
                    Purchase purchase = new Purchase(purchaseData);
                    // Keyed by sku, so a later purchase of the same sku replaces an earlier one.
                    inventory.purchases.put(purchase.sku, purchase);
                }
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));

            if (querySkuDetails) {
                // Asks for owned skus plus moreSkus without duplicates; for example, owned [a] and
                // moreSkus [a, b] give [a, b].
                ArrayList<String> skuList = new ArrayList<String>(inventory.purchases.keySet());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skuList.contains(sku)) {
                            skuList.add(sku);
                        }
                    }
                }
                // No request is sent when there are no owned items and no extra skus; products
                // then stays empty.
                if (!skuList.isEmpty()) {
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle skuDetails = service.getSkuDetails(3, packageName, "inapp", querySkus);
                    ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (detailsList == null) {
                        int response = getResponseCode(skuDetails);
                        // A missing list still fails when the response is 0, using -1002.
                        throw new GoogleBillingException(response != 0 ? response : -1002, "Error refreshing inventory (querying prices of items).");
                    }
                    for (String json : detailsList) {
                        ProductDetail detail = new ProductDetail(json);
                        inventory.products.put(detail.productId, detail);
                    }
                }
            }
        } catch (RemoteException e) {
            // Both exceptions are wrapped with their cause kept, so GoogleBillingException is the
            // only failure callers see.
            throw new GoogleBillingException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new GoogleBillingException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /**
     * Consumes one owned purchase by its token. Blocks, so it runs off the main thread
     * (ConsumeTask).
     */
    public void consume(Purchase purchase) throws GoogleBillingException {
        // Checked before any remote call; TextUtils.isEmpty treats a null token as empty too.
        if (TextUtils.isEmpty(purchase.token)) {
            throw new GoogleBillingException(-1007, "Purchase is missing token for sku: " + purchase.sku);
        }
        try {
            logDebug("Consuming sku: " + purchase.sku);
            // A blocking remote call. A nonzero response, such as 8 (Item not owned), is thrown
            // with that code.
            int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
            if (response != 0) {
                throw new GoogleBillingException(response, "Error consuming sku " + purchase.sku);
            }
        } catch (RemoteException e) {
            throw new GoogleBillingException(-1001, "Remote exception while consuming sku " + purchase.sku, e);
        }
    }

    public void logDebug(String msg) {
        if (debugLog) {
            Log.d("IabHelper", msg);
        }
    }

    public void logError(String msg) {
        Log.e("IabHelper", "In-app billing error: " + msg);
    }

    /**
     * Text of a response code of the billing service.
     */
    public static String getResponseDesc(int code) {
        // Indexes 0 to 8 follow the service's response codes: 7 gives 7:Item Already Owned, and
        // -1001 gives -1001:Unknown.
        String[] descriptions = {"OK", "User Canceled", "Service Unavailable", "Billing Unavailable",
                "Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};
        if (code >= 0 && code < descriptions.length) {
            return code + ":" + descriptions[code];
        }
        return code + ":Unknown";
    }

    // A bundle without RESPONSE_CODE counts as OK; the service may send the code as int or long.
    static int getResponseCode(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        // Any Number is narrowed to int; for example, a Long 6 gives 6.
        return code == null ? 0 : ((Number) code).intValue();
    }
}
