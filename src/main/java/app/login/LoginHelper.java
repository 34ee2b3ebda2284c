package app.login;

import app.fragment.ShowFragmentTask;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import app.customerservice.dialog.DialogBuilder;
import app.fragment.BaseLoginFragment;

import com.dranoto.sdk.R;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.network.vo.RequestRecover;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.dranoto.sdk.util.Preferences;

/**
 * 로그인 헬퍼 클래스.
 */
public abstract class LoginHelper extends DranoToSdkCommon {
    public int loginType; // 로그인 타입
    public String platformName; // 로그인 플랫폼 이름
    public LoginCallback callback; // 로그인 콜백

    public RequestLogin loginRequest;
    public RequestRecover recoverRequest;

    public LoginHelper(int loginType, String platformName, LoginCallback callback) {
        this.loginType = loginType;
        this.platformName = platformName;
        this.callback = callback;
    }

    /**
     * 로그인 시작.
     *
     * @param fragment 로그인 프래그먼트
     */
    public abstract void startLogin(BaseLoginFragment fragment);

    /**
     * 로그아웃.
     *
     * @param activity 엑티비티
     */
    public abstract void doLogout(Activity activity);

    /**
     * The default does nothing. Passing true means the login is being dropped because of a server
     * result, not because the user asked to log out.
     */
    public void doLogout(Activity activity, boolean keepSession){

    }

    /**
     * Override this method for receive Activity's onActivityResult
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        result data
     * @return
     */
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 로그인.
     *
     * @param userId      로그인에 사용될 userId
     * @param profileJson 플랫폼에서 받은 추가 정보
     */
    public void login(String userId, String profileJson) {
        // With no callback, the login request is never sent. The casts below expect the callback
        // to be a LoginFragment.PanicCallbackAdapter, and any other LoginCallback type throws
        // ClassCastException.
        if (callback == null) return;
        ((LoginFragment.PanicCallbackAdapter) callback).fragment.showLoading();
        String platform = ((LoginFragment.PanicCallbackAdapter) callback).fragment.currentProvider.platformName;
        Log.d("LoginFragment", "onLogin: type=" + platform);

        // The request carries this helper's platformName, not the provider name read from the
        // fragment above.
        loginRequest = new RequestLogin(platformName, userId, profileJson);
        loginRequest.send(new LoginRequestListener(this));
    }

    /**
     * 내부에서 Login 완료또는 보류중이 호출하여준다.
     *
     * @param loginCode 서버에서 직접 요청한 code 이다.(normal, blocked, withdraw 등)
     * @param recoverCode loginCode 가 withdraw 일경우 사용되는 재활성화 코드이다.
     * @param uuid 로그인 완료 시 함께 저장되는 값
     * @param message loginCode 가 blocked 일경우
     * @param isBeforeUser 재활성화가 가능한 유저인지 아닌지
     */
    public void handleLoginResult(final String loginCode, final String recoverCode, final String uuid, final String message, final boolean isBeforeUser) {
        // Codes are matched case-insensitively. A null code matches none of them and ends in the
        // last branch as error 300.
        if ("normal".equalsIgnoreCase(loginCode)) {
            if(callback != null) {
                ((LoginFragment.PanicCallbackAdapter) callback).fragment.hideLoading();
                // The login screen closes on success; LoginResultListener ignores RESULT_OK.
                ((LoginFragment.PanicCallbackAdapter) callback).fragment.dismissWithResult(Activity.RESULT_OK);
                // recoverCode is passed as notifyLogin's access token, so it becomes the stored
                // userToken.
                LoginManager.getInstance().notifyLogin(((LoginFragment.PanicCallbackAdapter) callback).fragment.currentProvider.loginType, uuid, recoverCode);
            }
        } else if ("withdraw".equalsIgnoreCase(loginCode)) {
            // getActivity returns null before the first login or once the activity is collected,
            // and getString would then throw.
            final Activity activity = LoginManager.getInstance().getActivity();

            DialogInterface.OnClickListener listener = new RecoverClickListener(LoginHelper.this, recoverCode);

            DialogBuilder dialog = new DialogBuilder();

            DialogBuilder titledDialog = dialog.setTitle(activity.getString(R.string.dialog_withdraw_login_title));
            titledDialog.clickListener = listener;
            // The dialog cannot be dismissed without a button, so every choice goes through
            // RecoverClickListener.
            titledDialog.cancelable = false;

            // A recoverable user gets a recover button plus cancel. Otherwise only an OK button is
            // shown.
            if (isBeforeUser) {
                dialog.setMessage(activity.getString(R.string.dialog_withdraw_login_msg))
                        .setPositiveButton(activity.getString(R.string.return_withdraw))
                        .negativeRes = android.R.string.cancel;
            } else {
                dialog.setMessage(activity.getString(R.string.dialog_login_return_user_over_days))
                        .setNegativeButton(activity.getString(android.R.string.ok));
            }

            String tag = dialog.getTagName();
            activity.runOnUiThread(new ShowFragmentTask(dialog, activity, null, tag));
        } else if ("blocked".equalsIgnoreCase(loginCode)) {
            // Blocked users are logged out and given error 500 with the server message.
            doLogout(LoginManager.getInstance().getActivity(), true);
            if (callback != null) {
                callback.onError(LoginManager.ERROR_BLOCK, message);
            }
        } else {
            // Any other code is reported as error 300, with the code itself as the message.
            doLogout(LoginManager.getInstance().getActivity(), true);
            reportError(300, loginCode);
        }
    }

    /**
     * 재인증을 시작한다.
     *
     * @param fragment 로그인 프래그먼트
     */
    public abstract void reauthorize(BaseLoginFragment fragment);

    public void clearSession() {
        if(callback == null) return;

        // Login type 0 is the value getLoginType and logout treat as "no stored login".
        Preferences.LazyHolder.INSTANCE.setLoginType(LoginManager.NONE);
        DranoToSdkCommon.AppData.LazyHolder.INSTANCE.accountId = null;
        // A null userToken makes isLogin return false.
        DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken = null;
    }

    /**
     * 외부에 Error 리포트를 하기위한 상태를 설정한다.
     */
    public void reportError(int result, String message) {
        if(callback == null) return;
        callback.onError(result, message);
    }

    /**
     * 로그인 취소
     */
    public void onLoginCancel() {
        if(callback == null) return;

        ((LoginFragment.PanicCallbackAdapter) callback).fragment.loginSelectView.setEnabled(true);

        ((LoginFragment.PanicCallbackAdapter) callback).fragment.hideLoading();
        Log.d("LoginFragment", "onCancel: login");
    }

    /**
     * 로그인 결과 콜백.
     */
    public static abstract class LoginCallback {

        public abstract boolean onError(int result, String message);

        public abstract boolean onWarning(int result, String message);

        public abstract boolean isCancelled();
    }
}
