package app.billing.playstore;

import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.playstore.GooglePurchaseActivity;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;

/**
 * Handles the server reply to the payload request for processType 1. On success it launches the
 * purchase flow.
 */
public class GooglePayloadListener implements Request.OnRequestListener {
    public final GooglePurchaseActivity activity;

    public GooglePayloadListener(GooglePurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Request request) {
        final BillingPayload billingPayload = (BillingPayload) request;
        if (!billingPayload.success) {
            activity.onError(1001, billingPayload.result + ":" + billingPayload.message);
        } else {
            // The server's billing token is stored as productSku before launch. The flow itself uses productId with
            // request code 1001.
            activity.productSku = billingPayload.getData().getBillingToken();
            try {
                activity.iabHelper.launchPurchaseFlow(activity, activity.productId, "inapp", 1001, activity.purchaseFinishedListener, activity.payload.toString());
            } catch (GoogleBillingException gbe) {
                gbe.printStackTrace();
                // 이미 진행중인 작업에 대한 예외는 설정에 따라 무시
                if (gbe.error.code == GoogleBillingException.ASYNC_IN_PROGRESS && PurchaseManager.isIgnoreExceptionAlreadyProgress()) {
                    return;
                }
                // Launch errors go to the same finished handler as a real purchase result.
                // SETUP_NOT_DONE becomes 3, DISPOSED becomes -1005, and other codes pass through
                // unchanged.
                switch (gbe.error.code) {
                    case GoogleBillingException.SETUP_NOT_DONE:
                        activity.purchaseFinishedListener.onPurchaseFinished(new BillingError(3, gbe.getMessage()), null);
                        break;
                    case GoogleBillingException.DISPOSED:
                        activity.purchaseFinishedListener.onPurchaseFinished(new BillingError(-1005, gbe.getMessage()), null);
                        break;
                    default:
                        activity.purchaseFinishedListener.onPurchaseFinished(gbe.error, null);
                        break;
                }
            }
        }
    }

    @Override
    public void onError(Request request) {
        final BillingPayload billingPayload = (BillingPayload) request;
        // A transport failure reports 1002, and the response content is not read.
        activity.handleErrorCode(1002);
    }
}
