/*
 * Handles the server's answer to a LoginHelper's login request. The helper's loginRequest is
 * cleared only if it is still this request, so a newer request is kept. A failed or empty answer
 * logs the provider out and raises onWarning with the server's result and message. A good answer
 * goes to handleLoginResult. A transport error is reported as code 0, which LoginFragment shows as
 * a generic dialog without resetting the stored login state.
 */
package app.login;

import android.util.Log;

import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestLogin;

/**
 * 서버에 login 시도 후 결과 처리를 해주는 listener.
 * 성공 시, LoginHelper class 의 handleLoginResult 를 호출해 줍니다.
 */
public class LoginRequestListener implements Request.OnRequestListener {
    public final LoginHelper provider;

    public LoginRequestListener(LoginHelper provider) {
        this.provider = provider;
    }

    @Override
    public void onSuccess(final Request request) {
        RequestLogin loginRequest = (RequestLogin)request;
        // Compares by identity, so a response to an older request never clears a newer one.
        if (provider.loginRequest == loginRequest) {
            provider.loginRequest = null;
        }
        if (!loginRequest.success || loginRequest.getData() == null) {
            provider.doLogout(LoginManager.getInstance().getActivity());
            // The callback is null once LoginFragment's view has been destroyed, and then the
            // warning is dropped.
            if (provider.callback != null) {
                provider.callback.onWarning(loginRequest.result, loginRequest.message);
            }
        } else {
            provider.handleLoginResult(
                loginRequest.getData().getState(),
                loginRequest.getData().getUserToken(),
                loginRequest.getData().getAccountId(),
                loginRequest.getData().getReason(),
                loginRequest.getData().isReturnable());
            // A message in a successful response is only logged.
            if (loginRequest.message != null) {
                Log.d("LoginHelper", "onLogin Error Response: " + loginRequest.message);
            }
        }
    }

    @Override
    public void onError(final Request request) {
        RequestLogin loginRequest = (RequestLogin)request;
        if (provider.loginRequest == loginRequest) {
            provider.loginRequest = null;
        }
        // Code 0 with a null message reaches LoginFragment.onError.
        provider.reportError(0, null);
    }
}
