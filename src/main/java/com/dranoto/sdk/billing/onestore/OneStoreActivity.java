/*
 * Runs one ONE store billing request per activity instance, chosen by the "extra_process" intent
 * extra. onCreate checks the extras that request type needs, builds a BillingService from the
 * "onestore_public_key" string resource, chains ServiceConnectionListener to
 * BillingSupportCallback to ErrorListener, and binds the billing service. Results from the
 * purchase screen come back through onActivityResult, where they are checked and parsed, then
 * passed to the client's callback. Failures reach onError, which reports to the shared
 * OneStoreBillingManager according to callType and then finishes; onDestroy unbinds the service
 * and clears the client's fields.
 */
package com.dranoto.sdk.billing.onestore;

import app.billing.onestore.BillingService;
import app.billing.onestore.BillingService.BillingException;
import app.billing.onestore.BillingService.BillingSupportedCallback;
import app.billing.onestore.BillingService.ConnectionListener;
import app.billing.onestore.BillingService.NeedUpdateException;
import app.billing.onestore.BillingService.PurchaseFlowCallback;
import app.billing.onestore.BillingService.QueryProductDetailsCallback;
import app.billing.onestore.BillingService.SecurityViolationException;
import app.billing.onestore.BillingServiceConnection;
import app.billing.onestore.BillingUtils;
import app.billing.onestore.CancelDialogListener;
import app.billing.onestore.IapErrorCode;
import app.billing.onestore.client.InstallOrUpdateListener;
import app.billing.onestore.LogTags;
import app.billing.onestore.PurchaseData;
import app.billing.onestore2.OneStoreBillingBase;
import app.billing.onestore.callback.OneStoreBillingManager;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class OneStoreActivity extends OneStoreBillingBase {

    /**
     * Package-private so ErrorListener and the nested callbacks log under the same tag.
     */
    static final String TAG = "OneStoreActivity";

    public static final int defaultCode = 0;

    /**
     * Filled lazily by getPurchaseManager; read it through that getter rather than directly.
     */
    public OneStoreBillingManager purchaseManager;

    /**
     * Set in onCreate from the intent, with -1 when the extra is absent; onError uses it to pick
     * which manager result to send.
     */
    public int callType;
    public String productId;
    /**
     * Passed together with the purchase's original JSON to encryptPurchaseData when a purchase
     * succeeds.
     */
    public String purchasePayload;
    public ArrayList<String> productList;
    public ConsumableReceipt consumable;
    /**
     * Built in onCreate from the payload and channel extras, only for purchase requests.
     */
    public JSONObject payloadJson;

    /**
     * Stays null if onCreate stops before the public key check passes; onDestroy relies on that
     * null check.
     */
    public BillingService client;

    /**
     * The cast assumes the PurchaseManager singleton is a OneStoreBillingManager; any other type
     * throws ClassCastException on first use.
     */
    public final OneStoreBillingManager getPurchaseManager() {
        if (null == purchaseManager) {
            purchaseManager = (OneStoreBillingManager) PurchaseManager.getInstance();
        }
        return purchaseManager;
    }

    /**
     * Builds the result type matching callType from the code and reason. Consume results skip the
     * manager's result methods and go straight to manager.consumeCallback, so with no consume
     * callback registered the error is dropped. For example, callType 2 with a null
     * consumeCallback only finishes the activity.
     */
    @Override
    public void onError(int errorCode, String reason) {
        // callType: 0 query, 1 purchase, 2 consume, 3 product details
        switch (callType) {
            case 0:
                getPurchaseManager().onQueryResult(new BillingCallback.QueryResult(errorCode, reason));
                break;
            case 1:
                getPurchaseManager().onPurchaseResult(new BillingCallback.PurchaseResult(errorCode, reason));
                break;
            case 2: {
                OneStoreBillingManager manager = getPurchaseManager();
                BillingCallback.ConsumeResult result = new BillingCallback.ConsumeResult(errorCode, reason);
                BillingCallback<BillingCallback.ConsumeResult> consumeCallback = manager.consumeCallback;
                if (consumeCallback != null) {
                    consumeCallback.onResult(result);
                }
                break;
            }
            case 3:
                getPurchaseManager().onProductsResult(new BillingCallback.ProductsResult(errorCode, reason));
                break;
            default:
                break;
        }
        // Always finishes, so the first error reported ends this request even if other callbacks
        // are still pending.
        finish();
    }

    /**
     * Shows a dialog only when the service app is not fully installed. NEED_UPDATE picks the
     * update text, and any other non-installed status picks the install text.
     */
    public static void promptInstallOrUpdate(OneStoreActivity activity) {
        LogTags.InstallStatus installStatus = LogTags.getInstallStatus(activity);
        if (installStatus != LogTags.InstallStatus.INSTALLED) {
            String message, positiveButtonText;
            if (installStatus == LogTags.InstallStatus.NEED_UPDATE) {
                message = "원스토어 서비스 업데이트 후 구매가 가능합니다.\n원스토어 서비스를 업데이트하시겠습니까?";
                positiveButtonText = "업데이트";
            } else {
                message = "원스토어 서비스 설치 후 구매가 가능합니다.\n원스토어 서비스를 설치하시겠습니까?";
                positiveButtonText = "확인";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message);
            builder.setPositiveButton(positiveButtonText, new InstallOrUpdateListener(activity));
            builder.setNegativeButton("취소", new CancelDialogListener());
            // Non-cancelable, so the dialog closes only through one of its two buttons.
            builder.setCancelable(false);
            builder.show();
        }
        // Runs whether or not a dialog was shown, so an INSTALLED status still reports 520.
        activity.handleErrorCode(520);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returns true without calling super, so no touch ever reaches this activity's views.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields -1, which falls to the default branch and finishes without
        // notifying the manager.
        callType = getIntent().getIntExtra("extra_process", -1);

        switch (callType) {
            case 0:
                break;
            case 1: {
                productId = getIntent().getStringExtra("extra_product_id");
                String payload = getIntent().getStringExtra("extra_payload");
                String channel = getIntent().getStringExtra("extra_channel");

                // All three extras are required; any missing one reports 2 and returns before a
                // client is created.
                if (productId == null || payload == null || channel == null) {
                    handleErrorCode(2);
                    return;
                }

                try {
                    payloadJson = buildOrderJson(payload, channel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A payload or channel that buildOrderJson cannot turn into JSON reports 3.
                    handleErrorCode(3);
                    return;
                }
                break;
            }
            case 2: {
                consumable = getIntent().getParcelableExtra("extra_consumable");
                // A consumable that is absent or reports itself empty is rejected with the same
                // code 2 as missing purchase extras.
                if (consumable == null || consumable.isEmpty()) {
                    handleErrorCode(2);
                    return;
                }
                break;
            }
            case 3: {
                productList = getIntent().getStringArrayListExtra("extra_product_list");
                // A null or empty product list also reports 2.
                if (productList == null || productList.isEmpty()) {
                    handleErrorCode(2);
                    return;
                }
                break;
            }
            default:
                Log.e(TAG, "onCreate: invalid call activity");
                finish();
                return;
        }

        String publicKey = BillingUtils.getStringResource(this, "onestore_public_key");
        // A missing or empty key reports 5 and leaves client null, so no service is bound.
        if (TextUtils.isEmpty(publicKey)) {
            handleErrorCode(5);
        } else {
            client = new BillingService(this, publicKey);
            // Purchase flow callback; it is handed to ErrorListener, and its success path is the
            // only one here that reports a purchase result to the manager.
            PurchaseFlowCallback purchaseFlowCallback = new PurchaseFlowCallback() {
                @Override
                public void onNeedUpdate() {
                    Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                    promptInstallOrUpdate(OneStoreActivity.this);
                }

                @Override
                public void onError(IapErrorCode errorCode) {
                    errorCode.toString();
                    OneStoreActivity.this.onError(errorCode.code, errorCode.message);
                }

                @Override
                public void onSuccess(PurchaseData purchaseData) {
                    Log.d(TAG, "launchPurchaseFlowAsync onSuccess");
                    purchaseData.toString();

                    try {
                        // finish sits inside the try, so an exception from encryptPurchaseData or
                        // the manager call reports 10 instead of finishing here.
                        getPurchaseManager().onPurchaseResult(new BillingCallback.PurchaseResult(encryptPurchaseData(purchasePayload, purchaseData.originalJson)));
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleErrorCode(10);
                    }
                }

                @Override
                public void onSecurityViolation() {
                    Log.e(TAG, "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                    handleErrorCode(510);
                }

                @Override
                public void onServiceUnavailable() {
                    Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                    handleErrorCode(500);
                }
            };
            QueryProductDetailsCallback connectErrorListener = new ErrorListener(this, purchaseFlowCallback);
            // The connection hands the support callback to CheckSupportTask, which hands the
            // details callback to QueryProductDetailsTask.
            ConnectionListener connectionListener = new ServiceConnectionListener(this,
                    new BillingSupportCallback(this, connectErrorListener));
            // The connection is stored on the client before binding because onDestroy unbinds this
            // same object.
            client.serviceConnection = new BillingServiceConnection(client, connectionListener);
            try {
                Context context = client.context;
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.skt.skaf.OA00018282",
                        "com.onestore.extern.iap.InAppPurchaseService"));
                intent.setAction("com.onestore.extern.iap.InAppBillingService.ACTION");
                // The ONE store service app is missing or outdated
                if (client.context.getPackageManager().resolveService(intent, 0) == null) {
                    // Throwing routes the unresolvable service case into the catch, which treats
                    // it as a needed update and opens the install-or-update prompt.
                    throw new ClassNotFoundException();
                }
                // BIND_AUTO_CREATE starts the service if it is not running; the boolean result of
                // bindService is not checked.
                context.bindService(intent, client.serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (ClassNotFoundException e) {
                connectionListener.onNeedUpdate();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled; any other result is ignored and the activity stays
        // open.
        if (requestCode == 1001) {
            String handleReason = "onActivityResult ";
            if (resultCode == RESULT_OK) {
                boolean handled = true;
                // Without a client callback or result data the purchase is marked unhandled,
                // logged and the activity finishes.
                if (client.callback != null && data != null) {
                    try {
                        int responseCode = data.getIntExtra("responseCode", -1);
                        String purchaseJson = data.getStringExtra("purchaseData");
                        String signature = data.getStringExtra("purchaseSignature");
                        // Checks run in a fixed order: security error, then needed update, then
                        // any code other than OK becomes a BillingException carrying that code.
                        if (IapErrorCode.RESULT_SECURITY_ERROR.matches(responseCode)) {
                            throw new SecurityViolationException();
                        }
                        if (IapErrorCode.RESULT_NEED_UPDATE.matches(responseCode)) {
                            throw new NeedUpdateException();
                        }
                        if (!IapErrorCode.RESULT_OK.matches(responseCode)) {
                            throw new BillingException(responseCode);
                        }
                        // The signature is checked against the client's public key before the JSON
                        // is parsed; a failed check reports IAP_ERROR_SIGNATURE_VERIFICATION.
                        if (BillingUtils.verifyPurchase(client.publicKey, purchaseJson, signature)) {
                            JSONObject json = new JSONObject(purchaseJson);
                            PurchaseData source = new PurchaseData();
                            // The opt getters give an empty string, or 0 for purchaseTime, for
                            // fields missing from the JSON instead of throwing.
                            source.orderId = json.optString("orderId");
                            source.packageName = json.optString("packageName");
                            source.productId = json.optString("productId");
                            source.purchaseTime = json.optLong("purchaseTime");
                            source.purchaseId = json.optString("purchaseId");
                            source.developerPayload = json.optString("developerPayload");
                            source.signature = signature;
                            source.originalJson = purchaseJson;
                            client.callback.onSuccess(new PurchaseData(source));
                        } else {
                            client.callback.onError(IapErrorCode.IAP_ERROR_SIGNATURE_VERIFICATION);
                        }
                    } catch (SecurityViolationException e) {
                        client.callback.onSecurityViolation();
                    } catch (NeedUpdateException e) {
                        client.callback.onNeedUpdate();
                    } catch (BillingException e) {
                        client.callback.onError(e.responseCode);
                    } catch (JSONException e) {
                        // Malformed purchase JSON that passed the signature check still ends here
                        // as IAP_ERROR_DATA_PARSING.
                        client.callback.onError(IapErrorCode.IAP_ERROR_DATA_PARSING);
                    }
                } else {
                    handled = false;
                }
                if (!handled) {
                    handleReason += "handlePurchaseData false ";
                } else {
                    // A handled result returns without finishing; the callback that received it
                    // decides when the activity ends.
                    return;
                }
            } else {
                // Any result code other than RESULT_OK is logged as a user cancel and the activity
                // finishes.
                handleReason += "user canceled";
            }
            Log.e(TAG, handleReason);
            finish();
        }
    }

    /**
     * Listens to the service connection. Once connected, the billing support check reports to
     * supportCallback.
     */
    public static final class ServiceConnectionListener implements ConnectionListener {
        public final OneStoreActivity activity;
        public final BillingSupportedCallback supportCallback;

        public ServiceConnectionListener(OneStoreActivity activity, BillingSupportedCallback supportCallback) {
            this.activity = activity;
            this.supportCallback = supportCallback;
        }

        @Override
        public void onNeedUpdate() {
            Log.e(TAG, "connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            promptInstallOrUpdate(activity);
        }
    }

    /**
     * Result of the billing support check. On success CheckSupportTask starts the query for the
     * activity's callType, with detailsCallback for the product detail queries.
     */
    public static final class BillingSupportCallback implements BillingSupportedCallback {
        public final OneStoreActivity activity;
        public final QueryProductDetailsCallback detailsCallback;

        public BillingSupportCallback(OneStoreActivity activity, QueryProductDetailsCallback detailsCallback) {
            this.activity = activity;
            this.detailsCallback = detailsCallback;
        }

        @Override
        public void onNeedUpdate() {
            Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            promptInstallOrUpdate(activity);
        }

        @Override
        public void onError(IapErrorCode errorCode) {
            Log.e(TAG, "isBillingSupportedAsync onError, " + errorCode.toString());
            // The code and message go through the activity's onError, so the manager callback is
            // chosen by callType.
            activity.onError(errorCode.code, errorCode.message);
        }

        @Override
        public void onSecurityViolation() {
            Log.e(TAG, "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            // Same fixed codes as ErrorListener: 510 for a security violation, 500 for an
            // unreachable service.
            activity.handleErrorCode(510);
        }

        @Override
        public void onServiceUnavailable() {
            Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            activity.handleErrorCode(500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null client means onCreate stopped before the public key check passed, so nothing was
        // bound.
        BillingService purchaseClient = client;
        if (purchaseClient == null) {
            Log.d(TAG, "PurchaseClient is not initialized");
            return;
        }
        Context context = purchaseClient.context;
        if (context != null) {
            ServiceConnection connection = purchaseClient.serviceConnection;
            if (connection != null) {
                // Unbind failures are only logged, so the client's fields below are still cleared.
                try {
                    context.unbindService(connection);
                } catch (Exception e) {
                    Log.d("PurchaseClient", e.toString());
                }
                // Clearing context, connection and service drops the client's references to this
                // activity and the bound service.
                purchaseClient.context = null;
                purchaseClient.serviceConnection = null;
                purchaseClient.service = null;
            }
        }
    }
}
