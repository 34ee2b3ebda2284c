/*
 * Facebook login provider for LoginHelper. initialize sets up the Facebook SDK from the
 * facebook_app_id string resource and registers one callback on a shared CallbackManager.
 * startLogin reuses a valid access token or opens the Facebook login with the email permission.
 * Both paths end in loadProfile, which asks the Graph API for the email and passes the user id and
 * email to login(). Failures are reported with code 100 and cancellation through onLoginCancel.
 * Activity results reach the callback only through onActivityResult, which needs initialize to
 * have run.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.billing.onestore.BillingUtils;
import app.fragment.BaseLoginFragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public final class FacebookLoginHelper extends LoginHelper {
    /**
     * Created once by initialize; onActivityResult dereferences it, so initialize must run before
     * any result arrives.
     */
    public CallbackManager callbackManager;
    public FacebookLoginHelper(final LoginCallback callback) {
        super(com.dranoto.sdk.login.LoginManager.FACE_BOOK, "facebook", callback);
    }

    public final boolean initialize(Context context) {
        // The SDK is set up once per process. A missing or empty app id reports error 100 and
        // returns false without touching the SDK.
        if (!FacebookSdk.isInitialized()) {
            String appId = BillingUtils.getStringResource(context, "facebook_app_id");
            if (TextUtils.isEmpty(appId)) {
                Log.e("FacebookLoginHelper", "init: facebook_app_id is empty!");
                reportError(100, "init: facebook_app_id is empty!");
                return false;
            }
            FacebookSdk.setApplicationId(appId);
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
        // Registering only once keeps repeated initialize calls from stacking duplicate Facebook
        // callbacks.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult result) {
                        // A fresh login continues exactly like an existing valid token: the email
                        // is fetched for this token.
                        loadProfile(result.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.d("FacebookLoginHelper", "onCancel");
                        onLoginCancel();
                    }

                    @Override
                    public void onError(final FacebookException exception) {
                        Log.d("FacebookLoginHelper", "onError: " + exception.getMessage());
                        reportError(100, exception.getMessage());
                    }
                });
        }
        return true;
    }

    @Override
    public void startLogin(BaseLoginFragment fragment) {
        // initialize has already reported the error, so this path only clears the session and
        // stops.
        if (!initialize(fragment.getHostContext())) {
            clearSession();
            return;
        }
        final AccessToken token = AccessToken.getCurrentAccessToken();
        // A token counts as logged in only when it is present and not expired; an expired token
        // leads to a new interactive login.
        boolean isLoggedIn = token != null && !token.isExpired();
        if (isLoggedIn) {
            Log.d("FacebookLoginHelper", "login: already logged");
            loadProfile(token);
        } else {
            clearSession();
            // Only the email read permission is requested. The outcome comes back through
            // onActivityResult to callbackManager, then to the callback registered in initialize.
            LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("email"));
        }
    }

    @Override
    public void doLogout(Activity activity) {
        Log.d("FacebookLoginHelper", "do logout");
        doLogout(activity, false);
    }

    @Override
    public void doLogout(Activity activity, boolean keepSession) {
        // Clears the Facebook token. The SDK session is refreshed only when keepSession is false,
        // so a later startLogin goes through the interactive login.
        LoginManager.getInstance().logOut();
        if (!keepSession) {
            com.dranoto.sdk.login.LoginManager.getInstance().refreshSession();
        }
    }

    public final void loadProfile(final AccessToken token) {
        Log.d("FacebookLoginHelper", "loadProfile");
        final Bundle parameters = new Bundle();
        // Limits the Graph response to the email field.
        parameters.putString("fields", "email");
        GraphRequest fetchEmailRequest = GraphRequest.newMeRequest(
            token,
            new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if (response.getError() == null) {
                        // optString does not throw on a missing field, so an account without a
                        // shared email still logs in, with an empty email.
                        String email = object.optString("email");
                        // The Facebook user id comes from the access token, not from the Graph
                        // response.
                        login(token.getUserId(), email);
                    } else {
                        reportError(100, response.getError().getErrorMessage());
                    }
                }
            }
        );
        fetchEmailRequest.setParameters(parameters);
        // The Graph call runs asynchronously; login or reportError happens later in onCompleted.
        fetchEmailRequest.executeAsync();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void reauthorize(BaseLoginFragment fragment) {
        // Unlike startLogin, a failed initialize here leaves the session untouched.
        if (!initialize(fragment.getHostContext())) {
            return;
        }
        // A failure to launch the login is only logged; the callback is not told.
        try {
            LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("email"));
        } catch (Exception e) {
            Log.d("FacebookLoginHelper", "facebook start login problem");
            e.printStackTrace();
        }
    }
}
