/*
 * Holds the state of one SDK start-up run and the steps the listeners call back into. The chain
 * runs from the permission result to requestCountryCode, through the country and game-information
 * listeners, then to showTermsIfChanged, showNoticesIfNeeded and completeInitialization. The
 * activity is held weakly and each step checks getActivity, so a run whose activity has gone stops
 * quietly. termsEnabled decides whether terms are checked and how errors are reported.
 */
package app.initial;

import app.fragment.ShowFragmentTask;
import app.customerservice.dialog.DialogBuilder;
import app.initial.loading.FinishDialogHost;
import app.fragment.BaseLoginFragment;
import app.notice.GameNoticeController;
import app.notice.NoticeDismissListener;
import app.terms.TermsFragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.network.vo.CountryCode;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.notices.NoticesManager;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.dranoto.sdk.util.Preferences;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * DranoTo SDK 초기화 관리자. 초기화 작업 중 사용자 동작이 요구되는 작업을 수행하고 최종 결과를 전달
 */
public class SdkInitializer extends DranoToSdkCommon {

    public boolean globalCafeInitialized;
    public PangSdk.PangSdkInitializeListener initializeListener;
    public JSONObject config;

    public WeakReference<Activity> activityRef;
    public boolean permissionsRequested;
    public boolean started;
    public boolean termsEnabled = true;
    public boolean cafeInitialized;

    /**
     * Falls back to the "default" entry when the key's value is missing or empty. With
     * {"default":"en"} and key "ko", the result is "en". Returns null only when config is unset.
     */
    public final String getConfigString(String key) {
        if (config == null) {
            return null;
        }
        String result = config.optString(key);
        if (TextUtils.isEmpty(result)) {
            result = config.optString("default");
        }
        return result;
    }

    /**
     * Opens the terms screen and returns true when no agreement is stored or either URL differs
     * from the saved one. False means the user already agreed to these exact URLs.
     */
    public static boolean showTermsIfChanged(SdkInitializer initializer, Activity activity, String termsUrl, String privacyUrl) {
        String beforeTermsUrl = Preferences.LazyHolder.INSTANCE.prefs.getString("terms_service_url", null);
        String beforePrivacyUrl = Preferences.LazyHolder.INSTANCE.prefs.getString("privacy_policy_url", null);
        boolean agreement = Preferences.LazyHolder.INSTANCE.prefs.getBoolean("agreement", false);
        if (!agreement || !termsUrl.equals(beforeTermsUrl) || !privacyUrl.equals(beforePrivacyUrl)) {
            TermsFragment.show(activity, termsUrl, privacyUrl, new TermsResultListener(initializer));
            return true;
        }
        return false;
    }

    /**
     * True tells the caller to stop: either the activity is gone, or a notice is showing whose OK
     * result completes start-up. False means nothing was shown, and the caller completes start-up
     * itself.
     */
    public final boolean showNoticesIfNeeded() {
        Activity activity = getActivity();
        if (activity == null) {
            return true;
        }

        GameNoticeController controller = (GameNoticeController) NoticesManager.LazyHolder.INSTANCE;
        boolean exist = controller.initNotice != null || controller.exitNotice != null;
        if (exist) {
            Log.i("PangSdkInitial", "# show notices");
            Activity noticeActivity = getActivity();
            BaseLoginFragment.ResultListener listener = new BaseLoginFragment.ResultListener() {
                @Override
                public void onResult(int resultCode, Bundle args) {
                    // Only an OK result completes; any other result leaves start-up unfinished.
                    if (resultCode == Activity.RESULT_OK) {
                        completeInitialization();
                    }
                }
            };
            // 초기 공지가 있으면 먼저 표시하고, 없으면 다음 공지 표시를 시도한다.
            boolean shown = false;
            GetGameInformation.Data.NoticeObject initNotice = controller.initNotice;
            if (initNotice != null) {
                DialogBuilder dialog = controller.createDialog(initNotice);
                dialog.dismissListener = new NoticeDismissListener(controller, noticeActivity, listener);
                String tag = dialog.getTagName();
                noticeActivity.runOnUiThread(new ShowFragmentTask(dialog, noticeActivity, null, tag));
                shown = true;
            }
            // With only an exit notice, the result comes from show. If that returns false,
            // the caller completes immediately.
            return shown || controller.show(noticeActivity, listener);
        }

        // Reached only when neither notice exists, so this returns false.
        return exist;
    }

    public final void requestCountryCode() {
        Log.i("PangSdkInitial", "# All permissions are granted");
        // 국가 코드 조회
        if (getActivity() != null) {
            new CountryCode().send(new CountryCodeListener(this));
        }
    }

    public final Activity getActivity() {
        // Null when no activity was ever set or the activity has been collected.
        return activityRef == null ? null : activityRef.get();
    }

    public final void completeInitialization() {
        if (getActivity() == null) {
            return;
        }
        Log.i("PangSdkInitial", "# DranoTo SDK initialized");
        // 초기화 완료 상태
        PangSdk.getInstance().initState = 2;

        // Any finish dialog host still on this activity is hidden before the caller is told that
        // start-up is done.
        FinishDialogHost finishDialogHost = FinishDialogHost.findHost(activityRef.get());
        if (finishDialogHost != null) {
            finishDialogHost.hide();
        }

        // 모든 초기화 작업이 끝났음을 알린다.
        if (initializeListener != null) {
            initializeListener.onCompleted();
        }
    }
}
