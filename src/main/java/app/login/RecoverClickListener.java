/*
 * Handles the buttons of the withdrawn-account dialog that LoginHelper.handleLoginResult shows.
 * The positive button sends a RequestRecover with the recover code and feeds the reply back into
 * handleLoginResult, so a restored account continues through the normal login path. Declining, a
 * failed reply or a network error logs out while keeping the session and reports an error.
 */
package app.login;

import android.content.DialogInterface;

import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestRecover;

/**
 * 계정 복구 클릭 리스너.
 */
public class RecoverClickListener implements DialogInterface.OnClickListener {

    public final String recoverCode;
    public final LoginHelper helper;

    public RecoverClickListener(LoginHelper helper, String recoverCode) {
        this.helper = helper;
        this.recoverCode = recoverCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog for a user who cannot be reactivated has only a negative button, so any click
        // there lands in the else branch with ERROR_WITHDRAW.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // Kept on the helper so each response clears the field only if it is still the latest
            // request.
            helper.recoverRequest = new RequestRecover(recoverCode);
            helper.recoverRequest.send(new Request.OnRequestListener() {
                @Override
                public void onSuccess(Request request) {
                    RequestRecover recoverRequest = (RequestRecover) request;
                    if (helper.recoverRequest == recoverRequest) {
                        helper.recoverRequest = null;
                    }
                    if (recoverRequest.success && recoverRequest.getData() != null) {
                        // isBeforeUser is false, so a second withdraw state shows the dialog that
                        // cannot reactivate instead of offering recovery again.
                        helper.handleLoginResult(recoverRequest.getData().getState(),
                                recoverRequest.getData().getUserToken(),
                                recoverRequest.getData().getAccountId(),
                                recoverRequest.getData().getReason(),
                                false);
                    } else {
                        // Without a callback nothing happens here, not even a logout.
                        if (helper.callback != null) {
                            helper.doLogout(LoginManager.getInstance().getActivity(), true);
                            helper.callback.onWarning(recoverRequest.result, recoverRequest.message);
                        }
                    }
                }

                @Override
                public void onError(Request request) {
                    RequestRecover recoverRequest = (RequestRecover) request;
                    if (helper.recoverRequest == recoverRequest) {
                        helper.recoverRequest = null;
                    }

                    helper.doLogout(LoginManager.getInstance().getActivity(), true);
                    // A network failure is reported as code 0 with a null message.
                    helper.reportError(0, null);
                }
            });
        } else {
            helper.doLogout(LoginManager.getInstance().getActivity(), true);
            helper.reportError(LoginManager.ERROR_WITHDRAW, null);
        }
    }
}
