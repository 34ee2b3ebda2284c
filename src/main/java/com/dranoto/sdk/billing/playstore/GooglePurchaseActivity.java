/*
 * Headless activity that carries out one Google Play billing operation, chosen by the
 * "extra_process" extra: 0, 1 (purchase), 2 (consume) or 3 (product list). onCreate checks the
 * extras that type needs, reads the license key from a string resource, builds the
 * GoogleBillingRequest and starts setup. Setup completion starts an InventoryQueryTask on a new
 * thread, and purchase results return through onActivityResult, which checks helper state, reads
 * the response code, verifies the signature and hands encrypted data to GooglePurchaseManager.
 * Failures go through onError to the manager callback matching processType, and onDestroy unbinds
 * and clears the helper's service fields.
 */
package com.dranoto.sdk.billing.playstore;

import app.billing.onestore.BillingUtils;
import app.billing.onestore2.OneStoreBillingBase;
import app.billing.playstore.BillingError;
import app.billing.playstore.GoogleBillingException;
import app.billing.playstore.GoogleBillingRequest;
import app.billing.playstore.GoogleInventoryListener;
import app.billing.playstore.GooglePurchaseManager;
import app.billing.playstore.InventoryQueryTask;
import app.billing.playstore.Purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GooglePurchaseActivity extends OneStoreBillingBase {
    public final static int DEFAULT_RESULT_CODE = 0;

    /**
     * -1 when the extra is missing; it selects the onError callback and the second argument given
     * to InventoryQueryTask.
     */
    public int processType;
    /**
     * Resolved lazily by getBillingManager.
     */
    public GooglePurchaseManager billingManager;

    /**
     * Stays null when onCreate stops before creation, for example on a missing license key.
     * onActivityResult and onDestroy read its request code, listener and connection fields.
     */
    public GoogleBillingRequest iabHelper;
    /**
     * A failed setup goes straight to onError. On success, the disposal check, the setup check and
     * the async flag must all pass before the query thread starts.
     */
    public GoogleBillingRequest.SetupListener setupFinishedListener = new GoogleBillingRequest.SetupListener() {
        @Override
        public void onSetupFinished(BillingError result) {
            if (result.isFailure()) {
                onError(result.code, result.message);
            } else {
                GoogleInventoryListener listener = new GoogleInventoryListener(GooglePurchaseActivity.this);
                try {
                    // A Handler made with no arguments binds to the looper of the thread running
                    // this callback; it goes to the task together with the listener.
                    Handler handler = new Handler();
                    iabHelper.checkNotDisposed();
                    iabHelper.checkSetupDone("queryInventory");
                    // Setting the async flag before starting the thread makes a second overlapping
                    // operation fail its own flagStartAsync with an exception.
                    iabHelper.flagStartAsync("refresh inventory");
                    // Passes true for every process type except 1.
                    new Thread(new InventoryQueryTask(iabHelper, processType != 1, productList, listener, handler)).start();
                } catch (GoogleBillingException e) {
                    e.printStackTrace();
                    // When the error is ASYNC_IN_PROGRESS and PurchaseManager says to ignore it,
                    // nothing is reported and the activity stays open; every other check failure
                    // goes to the inventory listener with the exception's error.
                    if (e.error.code == GoogleBillingException.ASYNC_IN_PROGRESS && PurchaseManager.isIgnoreExceptionAlreadyProgress()) { /* ignore */ }
                    else{
                        listener.onInventoryLoaded(e.error, null);
                    }
                }
            }
        }
    };

    /**
     * Failures go to onError, so they are routed by processType. Success encrypts productSku with
     * the raw purchase data and closes the activity, and an encryption exception becomes code 10.
     */
    public GoogleBillingRequest.PurchaseListener purchaseFinishedListener = new GoogleBillingRequest.PurchaseListener() {
        public void onPurchaseFinished(BillingError result, Purchase purchase) {
            if (result.isFailure()) {
                onError(result.code, result.message);
            } else {
                try {
                    getBillingManager().onPurchaseResult(
                            new BillingCallback.PurchaseResult(OneStoreBillingBase.encryptPurchaseData(productSku, purchase.purchaseData))
                    );
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    handleErrorCode(10);
                }
            }
        }
    };

    /**
     * Casts the PurchaseManager singleton on first use and caches it, so a singleton of another
     * type throws ClassCastException here.
     */
    public final GooglePurchaseManager getBillingManager() {
        if (billingManager == null) {
            billingManager = GooglePurchaseManager.class.cast(PurchaseManager.getInstance());
        }
        return billingManager;
    }

    /**
     * Each process type gets its own result type. For consume, the callback is read directly from
     * the manager and skipped when null. Any other processType reports nothing, and every path
     * closes the activity.
     */
    @Override
    public void onError(int errorCode, String msg) {

        switch (processType) {
            case 0:
                getBillingManager().onQueryResult(
                        new BillingCallback.QueryResult(errorCode, msg)
                );
                break;
            case 1:
                getBillingManager().onPurchaseResult(
                        new BillingCallback.PurchaseResult(errorCode, msg)
                );
                break;
            case 2:
            {
                GooglePurchaseManager manager = getBillingManager();
                BillingCallback.ConsumeResult result = new BillingCallback.ConsumeResult(errorCode, msg);
                BillingCallback<BillingCallback.ConsumeResult> consumeCallback = manager.consumeCallback;
                if (consumeCallback != null) {
                    consumeCallback.onResult(result);
                }
                break;
            }
            case 3:
                getBillingManager().onProductsResult(
                        new BillingCallback.ProductsResult(errorCode, msg)
                );
                break;
        }
        finish();
    }

    public String productId;
    public String productSku;
    public JSONObject payload;
    public ConsumableReceipt consumableReceipt;
    public ArrayList<String> productList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check process type
        processType = getIntent().getIntExtra("extra_process", -1);

        switch (processType) {
            case 0:
                // PASS
                break;
            case 1:
            {
                // check purchase extras
                productId = getIntent().getStringExtra("extra_product_id");
                final String payload = getIntent().getStringExtra("extra_payload");
                final String channel = getIntent().getStringExtra("extra_channel");
                // A purchase needs all three extras; if any is missing, code 2 is reported before
                // billing setup starts.
                if (productId == null || payload == null || channel == null) {
                    handleErrorCode(2);
                    return;
                }

                try {
                    // Kept in the payload field, which is separate from the local payload string
                    // of the same name.
                    this.payload = buildOrderJson(payload, channel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleErrorCode(3);
                    return;
                }

                // PASS
                break;
            }
            case 2:
            {
                consumableReceipt = getIntent().getParcelableExtra("extra_consumable");
                // A null receipt and an empty receipt are both rejected with code 2.
                if (consumableReceipt == null || consumableReceipt.isEmpty()) {
                    handleErrorCode(2);
                    return;
                }

                // PASS
                break;
            }
            case 3:
            {
                productList = getIntent().getStringArrayListExtra("extra_product_list");
                // A product query needs at least one id; null or empty becomes code 2.
                if (productList == null || productList.isEmpty()) {
                    handleErrorCode(2);
                    return;
                }
                break;
            }
            default:
                // An unknown type only logs and closes; no manager callback fires, because onError
                // would find no matching case either.
                Log.e("GooglePurchaseActivity", "onCreate: invalid call activity");
                finish();
                return;
        }

        // read license key
        String base64 = BillingUtils.getStringResource(this, "google_license_key");
        // Without the license key, signatures cannot be checked, so code 5 is reported before any
        // service binding.
        if (TextUtils.isEmpty(base64)) {
            handleErrorCode(5);
            return;
        }

        // create billing
        try {
            iabHelper = new GoogleBillingRequest(this.getApplication(), base64);
            // Debug logging is turned on only outside release mode.
            if (!PangApplication.isReleaseMode()) {
                iabHelper.checkNotDisposed();
                iabHelper.debugLog = true;
            }

            iabHelper.startSetup(setupFinishedListener);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building or starting the helper is turned into a setup failure
            // with code 3, which then reaches onError through the listener.
            setupFinishedListener.onSetupFinished(new BillingError(3, "Billing service unavailable on device."));
        }
    }

    // no screen
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes every touch, so nothing reaches this window's views.
        return true;
    }

    @Override
    public void onDestroy() {
        // Does the dispose work on the helper's fields directly: it marks setup undone, unbinds if
        // a connection exists, then sets the disposed flag and drops the context, connection,
        // service and purchase listener.
        super.onDestroy();

        // dispose the billing helper
        if (iabHelper != null) {
            if (iabHelper.debugLog) {
                Log.d("IabHelper", "Disposing.");
            }
            iabHelper.setupDone = false;
            if (iabHelper.serviceConnection != null) {
                if (iabHelper.debugLog) {
                    Log.d("IabHelper", "Unbinding from service.");
                }
                Context context = iabHelper.context;
                if (context != null) {
                    try {
                        // An unbind failure, for example when the service is no longer bound, is
                        // ignored so the remaining fields are still cleared.
                        context.unbindService(iabHelper.serviceConnection);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            iabHelper.disposed = true;
            iabHelper.context = null;
            iabHelper.serviceConnection = null;
            iabHelper.service = null;
            iabHelper.purchaseListener = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;

        // results of the billing request are handled here, everything else goes to super
        if (requestCode == iabHelper.requestCode) {
            handleResult:
            {
                try {
                    iabHelper.checkNotDisposed();
                } catch (Exception e) {
                    // A disposed helper is reported with code -1005.
                    BillingError result = new BillingError(-1005, e.getMessage());
                    if (iabHelper.purchaseListener != null) {
                        iabHelper.purchaseListener.onPurchaseFinished(result, null);
                    }
                    break handleResult;
                }

                try {
                    iabHelper.checkSetupDone("handleActivityResult");
                } catch (Exception e) {
                    BillingError result = new BillingError(3, e.getMessage());
                    if (iabHelper.purchaseListener != null) {
                        iabHelper.purchaseListener.onPurchaseFinished(result, null);
                    }
                    break handleResult;
                }

                // The async flag is cleared once state checks pass and before the result data is
                // examined, so a later operation can start even if this result fails.
                iabHelper.flagEndAsync();

                if (data == null) {
                    iabHelper.logError("Null data in IAB activity result.");
                    BillingError result = new BillingError(-1002, "Null data in IAB result");
                    if (iabHelper.purchaseListener != null) {
                        iabHelper.purchaseListener.onPurchaseFinished(result, null);
                    }
                    break handleResult;
                }

                // RESPONSE_CODE may arrive as Integer or Long and is narrowed to int. A missing
                // value counts as 0, and any other type throws out of this method.
                Object responseObject = data.getExtras().get("RESPONSE_CODE");
                int responseCode;
                if (responseObject == null) {
                    iabHelper.logError("Intent with no response code, assuming OK (known issue)");
                    responseCode = 0;
                } else if (responseObject instanceof Integer) {
                    responseCode = (Integer) responseObject;
                } else if (responseObject instanceof Long) {
                    responseCode = (int) ((Long) responseObject).longValue();
                } else {
                    iabHelper.logError("Unexpected type for intent response code.");
                    iabHelper.logError(responseObject.getClass().getName());
                    throw new RuntimeException("Unexpected type for intent response code: "
                            + responseObject.getClass().getName());
                }

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // -1 is RESULT_OK; only an OK activity result together with response code 0 counts
                // as success.
                if (resultCode == -1 && responseCode == 0) {
                    if (iabHelper.debugLog) {
                        Log.d("IabHelper", "Successful resultcode from purchase activity.");
                    }
                    iabHelper.logDebug("Purchase data: " + purchaseData);
                    iabHelper.logDebug("Data signature: " + dataSignature);
                    iabHelper.logDebug("Extras: " + data.getExtras());
                    iabHelper.logDebug("Expected item type: " + iabHelper.purchasingItemType);

                    if (purchaseData != null && dataSignature != null) {
                        BillingError result;
                        try {
                            // The purchase JSON is parsed to validate it and to read the sku used
                            // in messages; the other optX results are discarded.
                            JSONObject purchaseJson = new JSONObject(purchaseData);
                            purchaseJson.optString("orderId");
                            purchaseJson.optString("packageName");
                            String sku = purchaseJson.optString("productId");
                            purchaseJson.optLong("purchaseTime");
                            purchaseJson.optInt("purchaseState");
                            purchaseJson.optString("developerPayload");
                            purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));
                            // Checks the signature against the license key; a mismatch gives code
                            // -1003 with the sku in the message.
                            if (!BillingUtils.verifySignature(iabHelper.signatureBase64, purchaseData, dataSignature)) {
                                iabHelper.logError("Purchase signature verification FAILED for sku " + sku);
                                result = new BillingError(-1003, "Signature verification failed for sku " + sku);
                            } else {
                                if (iabHelper.debugLog) {
                                    Log.d("IabHelper", "Purchase signature successfully verified.");
                                }
                                result = new BillingError(0, "Success");
                            }
                        } catch (JSONException e) {
                            iabHelper.logError("Failed to parse purchase data.");
                            e.printStackTrace();
                            result = new BillingError(-1002, "Failed to parse purchase data.");
                            if (iabHelper.purchaseListener != null) {
                                iabHelper.purchaseListener.onPurchaseFinished(result, null);
                            }
                            break handleResult;
                        }

                        // the purchase result is delivered straight from the received purchase data
                        if (iabHelper.purchaseListener != null) {
                            if (result.isFailure()) {
                                onError(result.code, result.message);
                            } else {
                                try {
                                    getBillingManager().onPurchaseResult(
                                            new BillingCallback.PurchaseResult(OneStoreBillingBase.encryptPurchaseData(productSku, purchaseData))
                                    );
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handleErrorCode(10);
                                }
                            }
                        }
                    } else {
                        iabHelper.logError("BUG: either purchaseData or dataSignature is null.");
                        iabHelper.logDebug("Extras: " + data.getExtras().toString());
                        // Missing purchase data or signature is reported with code -1008.
                        BillingError result = new BillingError(-1008, "IAB returned null purchaseData or dataSignature");
                        if (iabHelper.purchaseListener != null) {
                            iabHelper.purchaseListener.onPurchaseFinished(result, null);
                        }
                    }
                } else if (resultCode == RESULT_OK) {
                    iabHelper.logDebug("Result code was OK but in-app billing response was not OK: "
                            + GoogleBillingRequest.getResponseDesc(responseCode));
                    if (iabHelper.purchaseListener != null) {
                        // Here the activity result is OK but the billing response is not, so the
                        // billing response code itself becomes the error code.
                        BillingError result = new BillingError(responseCode, "Problem purchashing item.");
                        iabHelper.purchaseListener.onPurchaseFinished(result, null);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    iabHelper.logDebug("Purchase canceled - Response: " + GoogleBillingRequest.getResponseDesc(responseCode));
                    // A cancelled purchase is reported with code -1005 and the description of the
                    // response code.
                    BillingError result = new BillingError(-1005, GoogleBillingRequest.getResponseDesc(responseCode));
                    if (iabHelper.purchaseListener != null) {
                        iabHelper.purchaseListener.onPurchaseFinished(result, null);
                    }
                } else {
                    iabHelper.logError("Purchase failed. Result code: " + Integer.toString(resultCode)
                            + ". Response: " + GoogleBillingRequest.getResponseDesc(responseCode));
                    // Any other activity result code is reported as -1006.
                    BillingError result = new BillingError(-1006, "Unknown purchase response.");
                    if (iabHelper.purchaseListener != null) {
                        iabHelper.purchaseListener.onPurchaseFinished(result, null);
                    }
                }
            }
            // Set even when the block was left early, so a matching request code never falls
            // through to super.
            handled = true;
        }

        if (handled) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
