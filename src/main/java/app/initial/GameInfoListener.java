/*
 * Handles the game-information reply, the last network step of start-up, and decides how start-up
 * ends. On success it stores the data, asks for an FCM token, sets up Facebook if needed and hands
 * the start and exit notices to the notice controller. It then shows terms, shows notices or
 * completes. Errors go to a dialog when terms are enabled and to the caller's listener otherwise.
 */
package app.initial;

import app.billing.onestore.BillingUtils;
import app.notice.GameNoticeController;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.notices.NoticesManager;
import com.dranoto.sdk.util.DranoToSdkCommon;

public class GameInfoListener implements Request.OnRequestListener {
    public final SdkInitializer initializer;

    public GameInfoListener(SdkInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void onSuccess(final Request response) {
        GetGameInformation gameInfo = (GetGameInformation) response;
        if (gameInfo.success) {
            GetGameInformation.Data data = gameInfo.getData();
            DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo = data;

            // FCM 토큰을 요청한다.
            PangSdk.getInstance().requestFcmToken(new FcmTokenListener(initializer));

            // 페이스북 초기화
            if (!FacebookSdk.isInitialized()) {
                if (initializer.getActivity() != null) {
                    // The app id comes from a string resource named facebook_app_id. With no
                    // activity, Facebook set-up is skipped for this run.
                    String facebookAppId = BillingUtils.getStringResource(initializer.getActivity(), "facebook_app_id");
                    if (TextUtils.isEmpty(facebookAppId)) {
                        Log.e("PangSdkInitial", "initFacebook: fail. facebook_app_id is empty!");
                    } else {
                        FacebookSdk.setApplicationId(facebookAppId);
                        FacebookSdk.sdkInitialize(initializer.getActivity().getApplicationContext());
                    }
                }
            } else {
                Log.i("Facebook", "# init success");
            }

            // Both notices are kept on the controller so that showNoticesIfNeeded can later decide
            // whether anything must be shown. A null notice counts as none.
            GetGameInformation.Data.NoticeObject initNotice = data.getGameNotice();
            ((GameNoticeController) NoticesManager.LazyHolder.INSTANCE).initNotice = initNotice;

            GetGameInformation.Data.NoticeObject exitNotice = data.getGlobalNotice();
            ((GameNoticeController) NoticesManager.LazyHolder.INSTANCE).exitNotice = exitNotice;

            if (initializer.termsEnabled) {
                // 약관 동의 등 필요한 경우 초기화 완료를 notice 이후로 미룸.
                String termsUrl = data.getTermsOfService();
                String privacyUrl = data.getPrivacyPolicy();
                // True means the terms screen was opened, and TermsResultListener continues
                // start-up after the user accepts.
                if (initializer.showTermsIfChanged(initializer, initializer.getActivity(), termsUrl, privacyUrl)) {
                    // 설정된 약관 표시한다.
                } else {
                    // 설정된 약관 동의가 받려져 있다면 Notice 를 출력하고 모든 초기화가 끝낸다.
                    if (initializer.getActivity() == null) {
                        return;
                    }
                    Log.i("PangSdkInitial", "# Accepted terms.");
                    // True means notices are on screen and their result listener will call
                    // completeInitialization, so returning here avoids completing twice.
                    if (initializer.showNoticesIfNeeded()) {
                        return;
                    }

                    initializer.completeInitialization();
                }
            } else {
                if (initializer.showNoticesIfNeeded()) {
                    return;
                }

                initializer.completeInitialization();
            }
        } else {
            Log.d("PangSdkInitial", "Server Error Code: " + gameInfo.result + " / Message: " + gameInfo.message);
            // With terms enabled the user sees a network-error dialog, and the caller's onError is
            // not called.
            if (initializer.termsEnabled) {
                // 에러 메시지 표시
                BillingUtils.showNetworkErrorDialog(initializer.getActivity());
            } else {
                initializer.initializeListener.onError(gameInfo.result, gameInfo.message);
            }
        }
    }

    @Override
    public void onError(Request response) {
        // 게임 서버 장애 (Timeout, ...)
        GetGameInformation gameInfo = (GetGameInformation) response;
        Log.d("PangSdkInitial", "Network Error Code: " + gameInfo.result + " / Message: " + gameInfo.message);
        // 에러 메시지 표시
        if (initializer.termsEnabled) {
            BillingUtils.showFinishGameDialog(initializer.getActivity());
        } else {
            initializer.initializeListener.onError(gameInfo.result, gameInfo.message);
        }
    }
}
