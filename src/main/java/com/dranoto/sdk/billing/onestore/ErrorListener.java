/*
 * Routes failures from the product-details query to the activity. Errors go to the activity's
 * onError with their code and message, a needed update opens the install-or-update prompt, and
 * security or service failures report fixed codes through handleErrorCode.
 */
package com.dranoto.sdk.billing.onestore;

import app.billing.onestore.BillingService.PurchaseFlowCallback;
import app.billing.onestore.BillingService.QueryProductDetailsCallback;
import app.billing.onestore.IapErrorCode;

import android.util.Log;

public class ErrorListener implements QueryProductDetailsCallback {
    public final OneStoreActivity activity;
    public final PurchaseFlowCallback callback;

    public ErrorListener(OneStoreActivity activity, PurchaseFlowCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onNeedUpdate() {
        Log.d(OneStoreActivity.TAG, "onErrorNeedUpdateException: ");
        // promptInstallOrUpdate also reports 520 itself, so this path needs no separate error
        // report.
        OneStoreActivity.promptInstallOrUpdate(activity);
    }

    @Override
    public void onError(IapErrorCode errorCode) {
        activity.onError(errorCode.code, errorCode.message);
    }

    @Override
    public void onSecurityViolation() {
        Log.d(OneStoreActivity.TAG, "onErrorSecurityException: ");
        activity.handleErrorCode(510);
    }

    @Override
    public void onServiceUnavailable() {
        Log.d(OneStoreActivity.TAG, "onErrorRemoteException: ");
        activity.handleErrorCode(500);
    }
}
