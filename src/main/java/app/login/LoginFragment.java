/*
 * Login screen that runs the whole login flow. When no login type is stored, onActivityCreated
 * shows the provider selector. Otherwise it shows loading and resumes the stored provider through
 * startLogin. The active helper is kept in currentProvider, which receives activity results and
 * reports back through providerListener. onError shows a dialog chosen by code, resets stored
 * login state and sends a login event. onWarning shows the server message and sends the event once
 * the dialog is confirmed. onDestroyView detaches the callback and cancels pending login and
 * recover requests.
 */
package app.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.billing.onestore.BillingUtils;
import app.fragment.BaseLoginFragment;
import app.customerservice.dialog.DialogBuilder;
import app.initial.loading.FinishDialogHost;
import app.initial.loading.FinishDialogRunnable;

import com.dranoto.sdk.R;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.sdk.view.LoginSelectView;

/**
 * 로그인화면 Fragment 로 이 Fragment 는 로그인 프로세스에 관한 모든 처리를 담당합니다.
 */
public class LoginFragment extends BaseLoginFragment {

    /**
     * Passed unchanged to LoginSelectView.setButtons when the selector is shown.
     */
    public int loginType;

    public View closeButton;

    public LoginSelectView loginSelectView;

    public View loginSelectLayout;

    public FinishDialogHost loadingView;

    /**
     * Set by a button tap or by onActivityCreated; while it is null, onActivityResult hands every
     * result to super.
     */
    public LoginHelper currentProvider;

    /**
     * Created in createView, so it exists before onActivityCreated or a button tap creates a
     * helper with it.
     */
    public LoginHelper.LoginCallback providerListener;

    public static final int DEFAULT_TYPE = 0;

    /**
     * The type of providerListener. LoginHelper casts its callback to this to reach the fragment.
     */
    public abstract class PanicCallbackAdapter extends LoginHelper.LoginCallback {
        public final LoginFragment fragment = LoginFragment.this;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TypedValue typedValue = new TypedValue();
        // The layout is taken from the layout_login theme attribute, resolved through the themed
        // inflater from BaseLoginFragment.
        inflater.getContext().getTheme().resolveAttribute(R.attr.layout_login, typedValue, true);
        View loginLayout = inflater.inflate(typedValue.resourceId, container, false);
        closeButton = loginLayout.findViewById(R.id.btnClose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses and reports RESULT_CANCELED directly, the same steps as
                // dismissWithResult(RESULT_CANCELED).
                dismiss();
                if (listener != null) {
                    listener.onResult(Activity.RESULT_CANCELED, null);
                }
            }
        });

        // login 대기 Layout
        loginSelectLayout = loginLayout.findViewById(R.id.loginSelectLayout);

        // login 버튼 보여주기(로그인이 되어 있을 땐 보여지지 않습니다.)
        loginSelectView = (LoginSelectView) loginLayout.findViewById(R.id.loginSelect);

        providerListener = new PanicCallbackAdapter() {
            @Override
            public boolean isCancelled() {
                // Runs when a login starts. Facebook returns before the loading view is shown;
                // every path returns false.
                loginSelectView.setEnabled(false);
                if (currentProvider != null && currentProvider.loginType == LoginManager.FACE_BOOK) {
                    return false;
                }
                showLoading();

                return false;
            }

            @Override
            public boolean onError(int code, final String message) {
                hideLoading();
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                };
                // Code 0 shows a generic OK dialog, 100 and 300 a login error message, and 120 a
                // separate message. A withdrawn account just dismisses, and a blocked account
                // shows the server message under the block title. Other codes show no dialog.
                // Every dialog's button dismisses the fragment.
                switch (code) {
                    case 0: {
                        BillingUtils.showDialog(LoginFragment.this.getActivity(), android.R.string.ok, listener);
                        break;
                    }
                    case 300:
                    case 100: {
                        DialogBuilder dialog = new DialogBuilder().setMessage(R.string.dialog_login_error_msg);
                        dialog.clickListener = listener;
                        dialog.show(getActivity());
                        break;
                    }
                    case 120: {
                        DialogBuilder dialog = new DialogBuilder().setMessage(R.string.dialog_login_error_msg_mission_value);
                        dialog.clickListener = listener;
                        dialog.show(getActivity());
                        break;
                    }
                    case LoginManager.ERROR_WITHDRAW:
                        dismiss();
                        break;
                    case LoginManager.ERROR_BLOCK: {
                        final DialogBuilder dialog = new DialogBuilder()
                            .setTitle(R.string.account_block);
                        // Clears the message resource and sets the text to the server's message
                        // instead.
                        dialog.messageRes = 0;
                        dialog.message = message;
                        dialog.clickListener = listener;
                        dialog.show(getActivity());
                        break;
                    }
                }
                // Every non-zero code resets the stored login type to NONE and clears the account
                // id and user token; code 0 leaves them as they are.
                if (code != 0) {
                    //로그인 타입 초기화
                    Preferences.LazyHolder.INSTANCE.setLoginType(LoginManager.NONE);
                    DranoToSdkCommon.AppData.LazyHolder.INSTANCE.accountId = null;
                    DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken = null;
                }
                // Sent for every code, including code 0 with a null message from
                // LoginRequestListener.onError; currentProvider must already be set.
                LoginManager.getInstance().sendLoginEvent(currentProvider.platformName, code, message);
                return false;
            }

            @Override
            public boolean onWarning(final int code, final String message) {
                final DialogBuilder dialog = new DialogBuilder();
                dialog.messageRes = 0;
                dialog.message = message;
                dialog.clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        // Here the event is sent only after the user confirms the dialog, not when
                        // the warning arrives.
                        LoginManager.getInstance().sendLoginEvent(currentProvider.platformName, code, message);
                    }
                };
                dialog.show(getActivity());
                return false;
            }
        };

        return loginLayout;
    }

    public void showLoading() {
        if (loadingView == null) {
            loadingView = FinishDialogHost.findHost(getActivity());
        }
        FinishDialogHost loadingView = this.loadingView;
        if (loadingView != null) {
            loadingView.blocked = false;
            // Clears the host's blocked flag and then posts the runnable to the host view.
            loadingView.post(new FinishDialogRunnable(loadingView, -1));
        }
    }
    public void hideLoading() {
        if (loadingView == null) {
            loadingView = FinishDialogHost.findHost(getActivity());
        }
        // Copies the cached host into a local variable, which is then null-checked before hide().
        FinishDialogHost loadingView = this.loadingView;
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LoginManager loginManager = LoginManager.getInstance();
        int loginType = loginManager.getLoginType();
        // With no stored login type the selector is shown; otherwise the stored provider is
        // resumed without user input.
        if (loginType == LoginManager.NONE) {
            loginSelectLayout.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            loginSelectView.setButtons(this.loginType);
            loginSelectView.setOnClickListener(new LoginButtonClickListener(this));
            loginSelectView.setEnabled(true);
        } else {
            showLoading();
            currentProvider = loginManager.createLoginTask(loginType, providerListener);
            // The same start notification as the button path, so the selector is disabled here
            // too.
            if (currentProvider.callback != null) {
                currentProvider.callback.isCancelled();
            }
            currentProvider.startLogin(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the provider does not claim, or that arrive before any provider exists, go to
        // the default handling.
        if (currentProvider == null || !currentProvider.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the loading overlay when the view is destroyed by any route.
        hideLoading();
        final LoginHelper provider = currentProvider;
        if (provider != null) {
            // A null callback stops LoginRequestListener from reporting warnings to this destroyed
            // screen.
            provider.callback = null;
            if (provider.loginRequest != null) {
                // Each pending request is flagged cancelled, its running task is cancelled with
                // interruption, and the reference is dropped.
                provider.loginRequest.isCanceled = true;
                if (provider.loginRequest.task != null && !provider.loginRequest.task.isCancelled()) {
                    provider.loginRequest.task.cancel(true);
                }
                provider.loginRequest = null;
            }
            if (provider.recoverRequest != null) {
                provider.recoverRequest.isCanceled = true;
                if (provider.recoverRequest.task != null && !provider.recoverRequest.task.isCancelled()) {
                    provider.recoverRequest.task.cancel(true);
                }
                provider.recoverRequest = null;
            }
        }
    }
}
