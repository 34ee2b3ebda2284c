/*
 * Handles taps on the provider buttons of the login selector. It maps the tapped view's id to a
 * provider type and creates a helper with the fragment's providerListener. It stores that helper
 * as the fragment's currentProvider and starts the interactive login with reauthorize. Taps on any
 * other id are ignored.
 */
package app.login;

import android.view.View;

import com.dranoto.sdk.R;
import com.dranoto.sdk.login.LoginManager;

public class LoginButtonClickListener implements View.OnClickListener {
    public final LoginFragment fragment;

    public LoginButtonClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        LoginHelper provider;
        final int id = v.getId();
        if (id == R.id.loginGoogle) {
            provider = LoginManager.getInstance().createLoginTask(LoginManager.GOOGLE, fragment.providerListener);
        } else if (id == R.id.loginFaceBook) {
            provider = LoginManager.getInstance().createLoginTask(LoginManager.FACE_BOOK, fragment.providerListener);
        } else if (id == R.id.loginNaver) {
            provider = LoginManager.getInstance().createLoginTask(LoginManager.NAVER, fragment.providerListener);
        } else {
            return;
        }
        // Must be set before reauthorize, because LoginFragment.onActivityResult forwards results
        // only to currentProvider.
        fragment.currentProvider = provider;
        // isCancelled acts as a start notification. LoginFragment's providerListener reacts by
        // disabling the selector and, except for Facebook, showing the loading view. Its return
        // value is ignored.
        if (provider.callback != null) {
            provider.callback.isCancelled();
        }
        provider.reauthorize(fragment);
    }
}
