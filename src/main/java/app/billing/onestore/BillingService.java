/*
 * Wraps a bound in-app purchase service interface so that purchases, product details and billing
 * support can be queried, a purchase consumed and the purchase screen started, each as one
 * synchronous call. Every call first requires that service and serviceConnection are set and
 * context is not null. It then requires LogTags.isAvailable(context) to be true, and finally turns
 * the service's integer response code into one of three checked exceptions. The task runnables
 * make these calls off the main thread and pass any throwable to notifyError. notifyError posts it
 * to a Handler and turns it into a BillingErrorCallback method.
 */
package app.billing.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.onestore.aidl.IInAppPurchaseService;

/**
 * 원스토어 서비스 class
 */
public class BillingService {

    public Context context;
    public ServiceConnection serviceConnection;
    /**
     * Remote interface used by every billing call; while it or serviceConnection is null, each
     * call throws RemoteException. Nothing in this class assigns either field.
     */
    public IInAppPurchaseService service;
    /**
     * Base64 key text passed as the first argument to BillingUtils.verifyPurchase for every
     * purchase returned by queryPurchases.
     */
    public String publicKey;
    /**
     * Assigned only by launchPurchaseFlow, just before the purchase activity starts, so a later
     * launch replaces the callback of an earlier one.
     */
    public PurchaseFlowCallback callback;

    public BillingService(Context context, String publicKey) {
        // The application context is kept instead of the caller's context, so holding this object
        // does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    /**
     * Collects every purchase of productType by calling getPurchases page by page until no
     * continuation key comes back. Each entry must pass signature verification before it is
     * parsed. For example, a first page of 3 entries with key "k" and a second page of 1 entry
     * with no key return 4 purchases. Checked exceptions escape through sneakyThrow even though no
     * throws clause is declared.
     */
    public List<PurchaseData> queryPurchases(int apiVersion, String productType) {
        try {
            if (this.service == null || this.serviceConnection == null) {
                throw new RemoteException();
            } else if (this.context == null) {
                throw new RemoteException();
            } else if (!LogTags.isAvailable(context)) {
                throw new NeedUpdateException();
            } else if (TextUtils.isEmpty(productType)) {
                throw new BillingException(IapErrorCode.IAP_ERROR_ILLEGAL_ARGUMENT);
            } else {
                String signatureAlgorithm = publicKey;
                List<PurchaseData> purchases = new ArrayList<>();
                // A null token asks the service for the first page.
                String continuationToken = null;

                while (true) {
                    Bundle response = this.service.getPurchases(apiVersion, context.getPackageName(), productType, continuationToken);
                    // A missing response Bundle is reported as a parsing error rather than as a
                    // service failure.
                    if (response == null) {
                        throw new BillingException(IapErrorCode.IAP_ERROR_DATA_PARSING);
                    }

                    // Security and need-update codes are checked first because each has its own
                    // exception type; any other code that is not OK becomes a BillingException
                    // carrying that code.
                    int responseCode = response.getInt("responseCode");
                    if (IapErrorCode.RESULT_SECURITY_ERROR.matches(responseCode)) {
                        throw new SecurityViolationException();
                    } else if (IapErrorCode.RESULT_NEED_UPDATE.matches(responseCode)) {
                        throw new NeedUpdateException();
                    } else if (!IapErrorCode.RESULT_OK.matches(responseCode)) {
                        throw new BillingException(responseCode);
                    }

                    ArrayList<String> purchaseDetailList = response.getStringArrayList("purchaseDetailList");
                    ArrayList<String> purchaseSignatureList = response.getStringArrayList("purchaseSignatureList");
                    // Details and signatures are paired by index, so signature i must belong to
                    // detail i.
                    for (int i = 0; i < purchaseDetailList.size(); i++) {
                        String signature = purchaseSignatureList.get(i);
                        String data = purchaseDetailList.get(i);

                        try {
                            // One entry that fails verification aborts the whole query; no partial
                            // list is returned, including purchases already collected from earlier
                            // pages.
                            if (!BillingUtils.verifyPurchase(signatureAlgorithm, data, signature)) {
                                throw new BillingException(IapErrorCode.IAP_ERROR_SIGNATURE_VERIFICATION);
                            }
                            // The opt getters fill missing keys with "" or 0; only text that is
                            // not a JSON object raises JSONException, which becomes a parsing
                            // error.
                            JSONObject jsonObject = new JSONObject(data);
                            PurchaseData parsed = new PurchaseData();
                            parsed.orderId = jsonObject.optString("orderId");
                            parsed.packageName = jsonObject.optString("packageName");
                            parsed.productId = jsonObject.optString("productId");
                            parsed.purchaseTime = jsonObject.optLong("purchaseTime");
                            parsed.purchaseState = jsonObject.optInt("purchaseState");
                            parsed.recurringState = jsonObject.optInt("recurringState");
                            parsed.purchaseId = jsonObject.optString("purchaseId");
                            parsed.developerPayload = jsonObject.optString("developerPayload");
                            parsed.signature = signature;
                            parsed.originalJson = data;
                            PurchaseData purchaseData = new PurchaseData(parsed);
                            purchases.add(purchaseData);
                        } catch (JSONException e) {
                            throw new BillingException(IapErrorCode.IAP_ERROR_DATA_PARSING);
                        }
                    }

                    // The next page key; a missing or empty value ends the loop and returns
                    // everything gathered so far.
                    continuationToken = response.getString("continuationKey");
                    if (TextUtils.isEmpty(continuationToken)) {
                        return purchases;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, so a caller catching Throwable still sees
            // RemoteException, BillingException and the others by type for notifyError.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * @param apiVersion  the billing version which the app is using
     * @param productIds  productId list
     * @param productType the type of products to query
     * @return product details list
     */
    public List<ProductDetail> queryProductDetails(int apiVersion, ArrayList<String> productIds, String productType)
            throws BillingException, NeedUpdateException, SecurityViolationException, RemoteException {
        // Precondition order matches the other calls: binding, then context, then the availability
        // check, then arguments.
        if (this.service == null || this.serviceConnection == null) {
            throw new RemoteException();
        } else if (this.context == null) {
            throw new RemoteException();
        } else if (!LogTags.isAvailable(this.context)) {
            throw new NeedUpdateException();
        } else if (TextUtils.isEmpty(productType)) {
            throw new BillingException(IapErrorCode.IAP_ERROR_ILLEGAL_ARGUMENT);
        } else {
            // The ids go under "productDetailList". Reading the reply Bundle is left to
            // ProductDetailList, whose products field is returned.
            Bundle request = new Bundle();
            request.putStringArrayList("productDetailList", productIds);
            return new ProductDetailList(service.getProductDetails(apiVersion, context.getPackageName(), productType, request)).products;
        }
    }

    /**
     * Returns normally only when the service answers with RESULT_OK. Every other outcome is
     * thrown, using the same code-to-exception mapping as queryPurchases.
     */
    public void checkBillingSupported(int apiVersion) throws BillingException, NeedUpdateException, SecurityViolationException, RemoteException {
        if (this.service != null && this.serviceConnection != null) {
            if (this.context != null) {
                if (!LogTags.isAvailable(this.context)) {
                    throw new NeedUpdateException();
                } else {
                    int responseCode = this.service.isBillingSupported(apiVersion, this.context.getPackageName());
                    if (IapErrorCode.RESULT_SECURITY_ERROR.matches(responseCode)) {
                        throw new SecurityViolationException();
                    } else if (IapErrorCode.RESULT_NEED_UPDATE.matches(responseCode)) {
                        throw new NeedUpdateException();
                    } else if (!IapErrorCode.RESULT_OK.matches(responseCode)) {
                        throw new BillingException(responseCode);
                    }
                }
            } else {
                throw new RemoteException();
            }
        } else {
            throw new RemoteException();
        }
    }

    /**
     * @param apiVersion API버전
     * @param data       구매시 전달받은 PurchaseData
     */
    public void consumePurchase(int apiVersion, final PurchaseData data) throws BillingException, NeedUpdateException, SecurityViolationException, RemoteException {
        if (this.service != null && this.serviceConnection != null) {
            if (this.context != null) {
                if (!LogTags.isAvailable(this.context)) {
                    throw new NeedUpdateException();
                } else if (data == null || TextUtils.isEmpty(data.purchaseId)) {
                    throw new BillingException(IapErrorCode.IAP_ERROR_ILLEGAL_ARGUMENT);
                } else {
                    Bundle bundle = this.service.consumePurchase(apiVersion, this.context.getPackageName(), data.purchaseId);
                    // Mapping order is the same as in checkBillingSupported: security, then
                    // need-update, then any other code that is not OK.
                    int responseCode = bundle.getInt("responseCode");
                    if (IapErrorCode.RESULT_SECURITY_ERROR.matches(responseCode)) {
                        throw new SecurityViolationException();
                    } else if (IapErrorCode.RESULT_NEED_UPDATE.matches(responseCode)) {
                        throw new NeedUpdateException();
                    } else if (!IapErrorCode.RESULT_OK.matches(responseCode)) {
                        throw new BillingException(responseCode);
                    }
                }
            } else {
                throw new RemoteException();
            }
        } else {
            throw new RemoteException();
        }
    }

    /**
     * @param apiVersion           사용하는 결제 버젼
     * @param activity             구매Activity
     * @param requestCode          startActivityForResult에 쓰일 requestCode
     * @param productId            구매할 제품아이디
     * @param productName          상품 이름
     * @param productType          상품 타입 ("inapp")
     * @param developerPayload     개발자가 전달을 원하는 payload (최대 100 bytes)
     * @param gameUserId           게임 유저 ID
     * @param promotionApplicable  프로모션 적용 여부
     * @param callback             구매로직 callback
     */
    public void launchPurchaseFlow(int apiVersion, Activity activity, int requestCode, String productId, String productName, String productType, String developerPayload, String gameUserId, boolean promotionApplicable, BillingService.PurchaseFlowCallback callback) throws BillingException, NeedUpdateException, RemoteException {
        if (this.service != null && this.serviceConnection != null) {
            if (this.context != null) {
                if (!LogTags.isAvailable(this.context)) {
                    throw new NeedUpdateException();
                } else {
                    // The limit is in bytes of the default charset, not characters. In UTF-8, 40
                    // Korean characters are 120 bytes and are rejected, while 100 ASCII characters
                    // pass.
                    byte[] payloadBytes = developerPayload.getBytes();
                    if (activity != null && !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(productType) && payloadBytes.length <= 100) {
                        Bundle bundle;
                        // Without a gameUserId the plain request is used and promotionApplicable
                        // is ignored. With one, both values travel in an extras Bundle.
                        if (TextUtils.isEmpty(gameUserId)) {
                            bundle = this.service.getBuyIntentEx(apiVersion, this.context.getPackageName(), productId, productName, productType, developerPayload);
                        } else {
                            Bundle extras = new Bundle();
                            extras.putString("gameUserId", gameUserId);
                            extras.putBoolean("promotionApplicable", promotionApplicable);
                            bundle = this.service.getBuyIntentExWithOptions(apiVersion, this.context.getPackageName(), productId, productName, productType, developerPayload, extras);
                        }

                        if (bundle == null) {
                            throw new BillingException(IapErrorCode.IAP_ERROR_DATA_PARSING);
                        } else {
                            int responseCode = bundle.getInt("responseCode");
                            // Unlike the other calls, every code that is not OK, including
                            // security and need-update codes, becomes a BillingException here.
                            if (!IapErrorCode.RESULT_OK.matches(responseCode)) {
                                throw new BillingException(IapErrorCode.fromCode(responseCode));
                            } else {
                                Intent purchaseIntent = bundle.getParcelable("purchaseIntent");
                                if (purchaseIntent == null) {
                                    throw new BillingException(IapErrorCode.IAP_ERROR_DATA_PARSING);
                                } else {
                                    // The callback is stored before the activity starts, so it is
                                    // in place when the purchase result comes back.
                                    this.callback = callback;
                                    activity.startActivityForResult(purchaseIntent, requestCode);
                                }
                            }
                        }
                    } else {
                        throw new BillingException(IapErrorCode.IAP_ERROR_ILLEGAL_ARGUMENT);
                    }
                }
            } else {
                throw new RemoteException();
            }
        } else {
            throw new RemoteException();
        }
    }

    /**
     * Delivers the error on the handler's thread. A null handler or callback drops the error. A
     * throwable of none of the four handled types, such as a RuntimeException, produces no
     * callback at all.
     */
    public void notifyError(Handler handler, final BillingService.BillingErrorCallback callback, final Throwable throwable) {
        if (handler == null || callback == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                if (throwable instanceof RemoteException) {
                    callback.onServiceUnavailable();
                } else if (throwable instanceof NeedUpdateException) {
                    callback.onNeedUpdate();
                } else if (throwable instanceof SecurityViolationException) {
                    callback.onSecurityViolation();
                } else if (throwable instanceof BillingException) {
                    callback.onError(((BillingException) throwable).responseCode);
                }

            }
        });
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked, so the original throwable is thrown as is.
        // The RuntimeException return type lets call sites write it as a throw statement.
        throw (T) thrown;
    }

    public interface PurchaseFlowCallback extends BillingErrorCallback {
        void onSuccess(PurchaseData purchaseData);
    }

    /**
     * These four subinterfaces add no methods. The task runnables cast them to concrete listener
     * classes, so the object passed must be of the class that the matching task expects.
     */
    public interface ConsumeCallback extends BillingErrorCallback {
    }

    public interface QueryPurchasesCallback extends BillingErrorCallback {
    }

    public interface QueryProductDetailsCallback extends BillingErrorCallback {
    }

    public interface BillingSupportedCallback extends BillingService.BillingErrorCallback {
    }

    /**
     * Each outcome that is not a success maps to exactly one of these methods, chosen by
     * notifyError from the exception type.
     */
    public interface BillingErrorCallback {
        void onNeedUpdate();

        void onError(IapErrorCode responseCode);

        void onSecurityViolation();

        void onServiceUnavailable();
    }

    public interface ConnectionListener {
        void onNeedUpdate();
    }

    public static class BillingException extends Exception {
        public final IapErrorCode responseCode;

        /**
         * Converts a raw service code through IapErrorCode.fromCode, so every BillingException
         * holds an enum value.
         */
        public BillingException(int responseCode) {
            this(IapErrorCode.fromCode(responseCode));
        }

        public BillingException(IapErrorCode responseCode) {
            this.responseCode = responseCode;
        }
    }

    public static class SecurityViolationException extends Exception {
        public SecurityViolationException() {
        }
    }

    public static class NeedUpdateException extends Exception {
        public NeedUpdateException() {
        }
    }
}
