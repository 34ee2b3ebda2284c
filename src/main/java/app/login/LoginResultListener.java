package app.login;

import android.app.Activity;
import android.os.Bundle;

import app.fragment.BaseLoginFragment;

import com.dranoto.sdk.login.LoginManager;

public class LoginResultListener implements BaseLoginFragment.ResultListener {

    @Override
    public void onResult(int result, Bundle resultData) {
        // Only a cancellation (close button or back) reports onClosed; other results are ignored.
        if (result == Activity.RESULT_CANCELED) {
            LoginManager.getInstance().clearSession();
        }
    }
}
