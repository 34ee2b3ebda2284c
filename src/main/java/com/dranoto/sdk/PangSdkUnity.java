/*
 * Bridges a Unity game to the Java SDK by forwarding each call to PangSdk, LoginManager or
 * PurchaseManager, using the activity Unity currently runs. Results come back through listeners
 * created on first use and cached in fields, so every later call reuses the same listener object.
 * Each listener reports its result by sending a JSON string with success, data, errorCode and
 * errorMessage to the game object named by setCallbackObjectName. That name should be set before
 * any result arrives, otherwise results are sent with a null object name.
 */
package com.dranoto.sdk;

import app.initial.InitErrorMessages;
import app.customerservice.dialog.DialogBuilder;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.login.LoginManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PangSdkUnity {
    /**
     * Method names on the receiving Unity game object; UnitySendMessage calls the method of that
     * name with the JSON result string as its argument.
     */
    private static final String INIT_CALLBACK = "OnInit";
    private static final String LOGIN_CALLBACK = "OnLogin";
    private static final String LOGOUT_CALLBACK = "OnLogout";
    private static final String CLOSED_LOGIN_UI_CALLBACK = "OnClosedLoginUI";
    private static final String WITHDRAW_CALLBACK = "OnWithdraw";
    private static final String SDK_UI_CALLBACK = "OnSDKUICallback";
    private static final String PURCHASE_CALLBACK = "OnPurchase";
    private static final String CONSUME_CALLBACK = "OnConsume";
    private static final String QUERY_CONSUMABLE_CALLBACK = "OnQueryConsumable";
    private static final String QUERY_PRODUCTS_CALLBACK = "OnQueryProducts";
    private static final String UPDATE_PUSH_NIGHT_CALLBACK = "OnUpdatePushNight";
    private static final String MESSAGE_DIALOG_CALLBACK = "OnMessageDialogResult";

    /**
     * Keys of every result object built by the five-argument callback.
     */
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_ERROR_MESSAGE = "errorMessage";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DATA = "data";

    /**
     * Fixed payload sent when building the result JSON throws; it reuses errorCode 13, the same
     * code consume(String) reports for an unparsable argument.
     */
    private static final String RESULT_JSON_EXCEPTION = "{\"success\":false,\"errorCode\":13,\"errorMessage\":\"Exception: json parsing.\"}";

    /**
     * Target game object for every UnitySendMessage; stays null until setCallbackObjectName runs.
     */
    private String mGameObjectName;
    private LoginManager.LoginStateCallback mLoginCallback;
    /**
     * Written by each withdraw call and read by the withdraw listener when withdrawal succeeds, so
     * it holds the flag from the most recent withdraw call.
     */
    private boolean mIgnoreLogoutCallbackWhenWithdraw;
    private LoginManager.OnWithdrawCallback mWithdrawCallback;
    private FragmentHelper.OnSdkUICallback mSDKUICallback;
    private BillingCallback<BillingCallback.PurchaseResult> mPurchaseCallback;
    private BillingCallback<BillingCallback.ConsumeResult> mConsumeCallback;
    private BillingCallback<BillingCallback.QueryResult> mQueryCallback;
    private BillingCallback<BillingCallback.ProductsResult> mProductsCallback;


    /**
     * The JVM initializes this holder once, on first access, and that creates the shared instance.
     */
    public static class InstanceHolder {
        public static final PangSdkUnity instance = new PangSdkUnity();
    }

    public static PangSdkUnity getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Throws when PangApplication has no application yet; if this happens during holder
     * initialization, later getInstance calls fail with NoClassDefFoundError rather than retrying.
     */
    public PangSdkUnity() {
        if (PangApplication.getApplication() == null) {
            throw new ExceptionInInitializerError(InitErrorMessages.REQUIRE_APPLICATION_MESSAGE);
        }
    }

    public void test() {

    }

    public void setCallbackObjectName(String callbackObjectName) {
        this.mGameObjectName = callbackObjectName;
    }

    /**
     * Same as init with an empty options array.
     */
    public void init() {
        init(new String[0]);
    }

    public void init(String[] options) {
        // Completion sends OnInit as success with no data; an error sends OnInit as failure with
        // the given code and message.
        PangSdk.getInstance().init(getUnityActivity(), new PangSdk.PangSdkInitializeListener() {
            @Override
            public void onCompleted() {
                callback(INIT_CALLBACK, null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback(INIT_CALLBACK, errorCode, errorMsg);
            }
        }, options);
    }

    public boolean isLogged() {
        return LoginManager.getInstance().isLogin();
    }

    public void login() {
        // Registers the shared login listener first so results of this login reach OnLogin,
        // OnLogout or OnClosedLoginUI.
        prepareLoginStateCallback();
        LoginManager.getInstance().login(getUnityActivity(), 3);
    }

    public void logout() {
        LoginManager.getInstance().logout(getUnityActivity());
    }

    public void withdraw(boolean isIgnoreLogoutCallback) {
        // Stored before the request so the withdraw listener can return it to LoginManager on
        // success.
        mIgnoreLogoutCallbackWhenWithdraw = isIgnoreLogoutCallback;
        LoginManager.getInstance().withdraw(getUnityActivity(), getWithdrawCallback());
    }

    /**
     * Registers the UI listener at most once: it returns early if one already exists, or if Unity
     * has no activity yet, in which case a later call can still register it.
     */
    public void enableSDKUICallback() {
        if (mSDKUICallback != null) {
            return;
        }
        if (getUnityActivity() == null) {
            return;
        }
        // The assignment inside the argument stores the listener so the early return above stops
        // repeat registration. onHide sends a failure-shaped payload with errorCode 0 and no
        // message, and onShow a success with no data, so Unity tells them apart by the success
        // flag.
        getUnityActivity().getFragmentManager().addOnBackStackChangedListener(mSDKUICallback = new FragmentHelper.OnSdkUICallback(getUnityActivity()) {
            @Override
            public void onHide() {
                callback(SDK_UI_CALLBACK, 0, null);
            }

            @Override
            public void onShow() {
                callback(SDK_UI_CALLBACK, null);
            }
        });
    }

    public boolean handleBackKeyEvent() {
        return PangSdk.onBackPressed(getUnityActivity());
    }

    public void purchase(String productID, String orderID, String createdAt) {
        PurchaseManager.getInstance().purchase(getUnityActivity(), productID, orderID, createdAt, getPurchaseCallback());
    }

    public void consume(String productID, String orderID) {
        PurchaseManager.getInstance().consume(getUnityActivity(), productID, orderID, getConsumeCallback());
    }

    /**
     * Expects a JSON array of objects with productID and orderID, e.g.
     * [{"productID":"a","orderID":"1"}] puts a with order 1 into the receipt. Text that does not
     * parse sends an OnConsume failure with code 13 and stops, and elements that are not objects
     * are skipped.
     */
    public void consume(String json) {
        final JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            callback(CONSUME_CALLBACK, 13, "json exception consume parameter.");
            e.printStackTrace();
            return;
        }
        final ConsumableReceipt consumable = new ConsumableReceipt();
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                final String productID = jsonObject.optString("productID");
                if (productID != null) {
                    consumable.put(productID, jsonObject.optString("orderID"));
                }
            }
        }
        // Runs even when no entry was collected, so an empty array still reaches PurchaseManager
        // with an empty receipt.
        PurchaseManager.getInstance().consume(getUnityActivity(), consumable, getConsumeCallback());
    }

    public void queryConsumable() {
        PurchaseManager.getInstance().queryConsumable(getUnityActivity(), getQueryConsumableCallback());
    }

    /**
     * Both overloads share the single cached products listener, so their results arrive at
     * OnQueryProducts in the same form.
     */
    public void queryProducts(String productDefines) {
        PurchaseManager.getInstance().queryProducts(getUnityActivity(), productDefines, getQueryProductsCallback());
    }

    public void queryProducts(String[] productDefines) {

        PurchaseManager.getInstance().queryProducts(getUnityActivity(), productDefines, getQueryProductsCallback());
    }

    public void enterChannel(String channelKey) {
        PangSdk.getInstance().enterChannel(channelKey);
    }

    public void leaveChannel() {
        PangSdk.getInstance().leaveChannel();
    }

    public void showCustomerServiceCenter() {
        PangSdk.getInstance().showCustomerServiceCenter(getUnityActivity());
    }

    public void showGameFinishDialog() {
        PangSdk.getInstance().showGameFinishDialog(getUnityActivity(), null);
    }

    public void showRequestReviewDialog() {
        PangSdk.getInstance().showGameRatingDialog(getUnityActivity());
    }

    public void showNaverCafe() {
        PangSdk.getInstance().showNaverCafe(getUnityActivity());
    }

    public void hideNaverCafe() {
        PangSdk.getInstance().hideNaverCafe(getUnityActivity());
    }

    public void notifyChangedCharacterName(String characterId, String characterName) {
        PangSdk.getInstance().notifyChangedCharacterName(characterId, characterName);
    }

    public void notifyLevelUp(int level) {
        PangSdk.getInstance().notifyLevelUp(level);
    }

    public void notifyEvent(String eventName, Bundle bundle) {
        PangSdk.getInstance().notifyEvent(eventName, bundle);
    }

    public String getNetworkCountryCode() {
        return PangSdk.getInstance().getNetWorkCountryCode();
    }

    public void setLanguage(String languageCode) {
        PangSdk.getInstance().setLanguage(languageCode);
    }

    public String getLanguage() {
        return PangSdk.getInstance().getLanguage();
    }

    public void updatePushNight(final boolean isPushNight) {
        // The first flag is passed as true on every call; on success the data field echoes the
        // requested isPushNight value, e.g. {"success":true,"data":false,"errorCode":0}.
        PangSdk.getInstance().updatePushFlags(true, isPushNight, new PangSdk.OnUpdatePushFlagListener() {
            @Override
            public void onSuccess() {
                callback(UPDATE_PUSH_NIGHT_CALLBACK, isPushNight);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback(UPDATE_PUSH_NIGHT_CALLBACK, errorCode, errorMsg);
            }
        });
    }

    public boolean isPushNight() {
        return PangSdk.getInstance().getPushFlagNight();
    }

    public void showMessageDialog(final String resultID, String title, String message, String yesLabel, String noLabel, boolean canCancel) {
        DialogBuilder builder = new DialogBuilder();
        builder.titleRes = 0;
        builder.title = title;
        builder.messageRes = 0;
        builder.message = message;
        builder.positiveRes = 0;
        builder.positiveText = yesLabel;
        builder.negativeRes = 0;
        builder.negativeText = noLabel;
        builder.cancelable = canCancel;
        // Any button click reports OnMessageDialogResult with success true only for the positive
        // button and resultID as data; a negative click sends
        // {"success":false,"data":resultID,"errorCode":0}.
        builder.clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback(MESSAGE_DIALOG_CALLBACK, which == DialogInterface.BUTTON_POSITIVE, resultID, 0, null);
            }
        };
        builder.show(getUnityActivity());
    }

    /**
     * May be null before Unity has set an activity, which only enableSDKUICallback checks for.
     */
    private Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Failure shape: success false and no data.
     */
    private void callback(String method, int code, String message) {
        callback(method, false, null, code, message);
    }

    /**
     * Success shape: errorCode 0 and no message.
     */
    private void callback(String method, Object data) {
        callback(method, true, data, 0, null);
    }

    private void callback(String method, boolean success, Object data, int code, String message) {
        try {
            // putOpt leaves out null values, so data and errorMessage keys are absent when null;
            // e.g. callback("OnInit", null) sends {"success":true,"errorCode":0}.
            UnityPlayer.UnitySendMessage(mGameObjectName, method, new JSONObject().put(KEY_SUCCESS, success).putOpt(KEY_DATA, data).put(KEY_ERROR_CODE, code).putOpt(KEY_ERROR_MESSAGE, message).toString());
        } catch (JSONException e) {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage(mGameObjectName, method, RESULT_JSON_EXCEPTION);
        }
    }

    private LoginManager.OnWithdrawCallback getWithdrawCallback() {
        // Created once; onWithdraw reads the flag field when it runs, so a second withdraw issued
        // before the first finishes changes the value returned for both.
        if (mWithdrawCallback == null) {
            mWithdrawCallback = new LoginManager.OnWithdrawCallback() {

                @Override
                public boolean onWithdraw() {
                    callback(WITHDRAW_CALLBACK, null);
                    return mIgnoreLogoutCallbackWhenWithdraw;
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    callback(WITHDRAW_CALLBACK, errCode, errMessage);
                }
            };
        }
        return mWithdrawCallback;
    }

    private void prepareLoginStateCallback() {
        // Created and registered with LoginManager only on the first login; login errors go to
        // OnLogin as failures, while logout and closed-UI events arrive as successes with no data.
        if (mLoginCallback == null) {
            mLoginCallback = new LoginManager.LoginStateCallback() {
                @Override
                public void onLogin(String accessToken) {
                    callback(LOGIN_CALLBACK, accessToken);
                }

                @Override
                public void onLogout() {
                    callback(LOGOUT_CALLBACK, null);
                }

                @Override
                public void onClosed() {
                    callback(CLOSED_LOGIN_UI_CALLBACK, null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback(LOGIN_CALLBACK, errorCode, message);
                }
            };
            LoginManager.getInstance().setLoginStateCallback(mLoginCallback);
        }
    }

    private BillingCallback<BillingCallback.PurchaseResult> getPurchaseCallback() {
        if (mPurchaseCallback == null) {
            // Built as a raw BillingCallback, so the result is cast to PurchaseResult; success
            // flag, purchase data, response code and message are forwarded unchanged for success
            // and failure alike.
            mPurchaseCallback = new BillingCallback() {
                @Override
                public void onResult(BillingResult result) {
                    final BillingCallback.PurchaseResult purchaseResult = (BillingCallback.PurchaseResult) result;
                    callback(PURCHASE_CALLBACK, purchaseResult.isSuccess(), purchaseResult.getPurchaseResult(), purchaseResult.getResponse(), purchaseResult.getMessage());
                }
            };
        }
        return mPurchaseCallback;
    }


    private BillingCallback<BillingCallback.ConsumeResult> getConsumeCallback() {
        if (mConsumeCallback == null) {
            mConsumeCallback = new BillingCallback() {
                @Override
                public void onResult(BillingResult result) {
                    final BillingCallback.ConsumeResult consumeResult = (BillingCallback.ConsumeResult) result;
                    // Success sends the consumed count as a string, e.g. 2 consumed gives
                    // "data":"2"; failure sends the response code and message.
                    if (consumeResult.isSuccess()) {
                        callback(CONSUME_CALLBACK, String.valueOf(consumeResult.getSuccessCount()));
                    } else {
                        callback(CONSUME_CALLBACK, consumeResult.getResponse(), consumeResult.getMessage());
                    }
                }
            };
        }
        return mConsumeCallback;
    }

    private BillingCallback<BillingCallback.QueryResult> getQueryConsumableCallback() {
        if (mQueryCallback == null) {
            mQueryCallback = new BillingCallback() {
                @Override
                public void onResult(BillingResult result) {
                    final BillingCallback.QueryResult qResult = (BillingCallback.QueryResult) result;
                    // Forwards the query data, response code and message unchanged, whether or not
                    // the query succeeded.
                    callback(QUERY_CONSUMABLE_CALLBACK, qResult.isSuccess(), qResult.getQueryResult(), qResult.getResponse(), qResult.getMessage());
                }
            };
        }
        return mQueryCallback;
    }

    private BillingCallback<BillingCallback.ProductsResult> getQueryProductsCallback() {
        if (mProductsCallback == null) {
            mProductsCallback = new BillingCallback() {
                @Override
                public void onResult(BillingResult result) {
                    final BillingCallback.ProductsResult products = (BillingCallback.ProductsResult) result;
                    // The product string is parsed so Unity receives a nested JSON array rather
                    // than a quoted string; a null product string gives success with no data key,
                    // and an unparsable one gives an empty array. Failure sends the response code
                    // and message.
                    if (products.isSuccess()) {
                        JSONArray productArray = null;
                        if (products.getProductsResult() != null) {
                            try {
                                productArray = new JSONArray(products.getProductsResult());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                productArray = new JSONArray();
                            }
                        }
                        callback(QUERY_PRODUCTS_CALLBACK, productArray);
                    } else {
                        callback(QUERY_PRODUCTS_CALLBACK, products.getResponse(), products.getMessage());
                    }
                }
            };
        }
        return mProductsCallback;
    }
}
