/*
 * Reacts to failures when querying past purchases by logging each case and passing it to the
 * activity. A needed store update opens the install-or-update prompt and does not report an error.
 * Store errors pass their own code and message, a security violation maps to 510 and an
 * unreachable service maps to 500.
 */
package app.billing.onestore.callback;

import app.billing.onestore.BillingService;
import app.billing.onestore.IapErrorCode;

import android.util.Log;

import com.dranoto.sdk.billing.onestore.OneStoreActivity;

/**
 * 구매한 적이 있는 상품 조회 리스너
 */
public class QueryPurchasesListener implements BillingService.QueryPurchasesCallback {

    public final OneStoreActivity activity;

    public QueryPurchasesListener(OneStoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNeedUpdate() {
        // No onError call here, so the activity is not told of a failure on this path.
        Log.e("OneStoreActivity", "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
        OneStoreActivity.promptInstallOrUpdate(activity);
    }

    @Override
    public void onError(IapErrorCode result) {
        Log.e("OneStoreActivity", "queryPurchasesAsync onError, " + result.toString());
        activity.onError(result.code, result.message);
    }

    @Override
    public void onSecurityViolation() {
        Log.e("OneStoreActivity", "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
        // Fixed codes: 510 for a security violation and 500 below for an unreachable service.
        activity.handleErrorCode(510);
    }

    @Override
    public void onServiceUnavailable() {
        Log.e("OneStoreActivity", "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
        activity.handleErrorCode(500);
    }
}
