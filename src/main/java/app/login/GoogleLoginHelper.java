/*
 * Google sign-in provider for LoginHelper. initClient lazily builds one GoogleSignInClient that
 * requests the email. startLogin tries a silent sign-in first and falls back to the interactive
 * sign-in intent, reauthorize, when no account comes back. The interactive result returns through
 * onActivityResult under RC_SIGN_IN. Both paths end in login(id, email), onLoginCancel or
 * reportError(100). Logout signs the client out, and GoogleLogoutListener then refreshes the
 * session unless keepSession is set.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.fragment.BaseLoginFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dranoto.sdk.login.LoginManager;

public final class GoogleLoginHelper extends LoginHelper {
    /**
     * Built on the first initClient call with that call's context; contexts passed later are
     * ignored.
     */
    public GoogleSignInClient signInClient;

    public GoogleLoginHelper(final LoginCallback callback) {
        super(LoginManager.GOOGLE, "google", callback);
    }

    public final void initClient(Context context) {
        if (signInClient == null) {
            GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            signInClient = GoogleSignIn.getClient(context, gso);
        }
    }

    @Override
    public void startLogin(final BaseLoginFragment fragment) {
        initClient(fragment.getHostContext());
        Task<GoogleSignInAccount> signInAccountTask = signInClient.silentSignIn();
        // silentSignIn can already be complete when a cached account is available; otherwise the
        // listener below handles the result when it arrives.
        if (signInAccountTask.isSuccessful()) {
            GoogleSignInAccount account = signInAccountTask.getResult();
            if (account != null) {
                login(account.getId(), account.getEmail());
            } else {
                reauthorize(fragment);
            }
        } else {
            signInAccountTask.addOnCompleteListener(
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        // The player closed the login screen before the answer came.
                        if (!fragment.isAdded()) {
                            return;
                        }
                        try {
                            // getResult throws ApiException for a failed task. Any failure clears
                            // the session and then falls through to the interactive sign-in, as a
                            // null account does, but without clearing.
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            if (account != null) {
                                login(account.getId(), account.getEmail());
                                return;
                            }
                        } catch (Throwable e) {
                            clearSession();
                        }
                        reauthorize(fragment);
                    }
                });
        }
    }

    @Override
    public void doLogout(Activity activity) {
        Log.d("GoogleLoginHelper", "do logout");
        initClient(activity);
        // The listener is scoped to the activity, so it is dropped if the activity stops before
        // sign-out completes.
        signInClient.signOut().addOnCompleteListener(activity, new GoogleLogoutListener(this, false));
    }

    @Override
    public void doLogout(Activity activity, boolean keepSession) {
        initClient(activity);
        signInClient.signOut().addOnCompleteListener(activity, new GoogleLogoutListener(this, keepSession));
    }

    @Override
    public void reauthorize(final BaseLoginFragment fragment) {
        // make sure signInClient is non null
        initClient(fragment.getHostContext());
        // The intent is started from the fragment, so the result comes back to
        // LoginFragment.onActivityResult with RC_SIGN_IN and is forwarded here.
        fragment.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Identifies this helper's sign-in intent; results with any other code return false.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // A cancelled result without data is treated as the user backing out, without parsing
            // it.
            if (resultCode == Activity.RESULT_CANCELED && data == null) {
                onLoginCancel();
                return true;
            }
            try {
                GoogleSignInAccount account =
                    GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException.class);

                account.getDisplayName();
                account.getEmail();
                account.getId();

                login(account.getId(), account.getEmail());
            } catch (Exception e) {
                // Only an ApiException with SIGN_IN_CANCELLED counts as a cancel. Every other
                // failure is logged and reported as error 100, using the exception's text when it
                // is not an ApiException.
                ApiException apiException = e instanceof ApiException ? (ApiException) e : null;
                if (apiException != null &&
                    apiException.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    Log.d("GoogleLoginHelper", "google login user cancel");
                    onLoginCancel();
                } else {
                    String message = apiException == null ? e.toString() : apiException.getLocalizedMessage();
                    Log.w("GoogleLoginHelper", message);
                    reportError(100, message);
                }
            }
            // Every RC_SIGN_IN result is claimed, so LoginFragment does not pass it on to super.
            return true;
        }
        return false;
    }
}
