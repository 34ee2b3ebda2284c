package app.login;

import android.app.Activity;

import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.Withdraw;

/**
 * 회원탈퇴 결과 리스너
 */
public class WithdrawListener implements Request.OnRequestListener {

    public final PangLoginManager loginManager;
    public final LoginManager.OnWithdrawCallback callback;
    public final Activity        activity;

    public WithdrawListener(PangLoginManager loginManager, LoginManager.OnWithdrawCallback callback, Activity activity) {
        this.loginManager = loginManager;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onSuccess(Request request) {
        Withdraw w = (Withdraw)request;

        // A response that is not a success goes to onError with the server's result and message.
        if (w.success) {
            // callback 에서 true 를 리턴하면 로그아웃하지 않는다.
            if (!this.callback.onWithdraw()) {
                this.loginManager.logout(activity);
            }
        } else {
            this.callback.onError(w.result, w.message);
        }
    }

    @Override
    public void onError(Request request) {
        Withdraw w = (Withdraw)request;

        // callback is used without a null check, so callers must pass one.
        this.callback.onError(w.result, w.message);
    }
}
