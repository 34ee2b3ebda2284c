/*
 * Signs a user in through the Naver OAuth SDK and passes the profile id and email to the base
 * class's shared login request. startLogin configures the SDK from the game info's Naver settings,
 * then either fetches the profile straight away when a token is already valid, or clears the
 * session and opens the SDK's OAuth activity. That activity reports back through OAuthHandler,
 * which either fetches the profile or cancels. FetchProfileTask calls the profile API off the main
 * thread and, back on it, either calls login or reports an error. Logout always signs out of the
 * SDK, and only a logout that does not keep the session resets the manager's session.
 */
package app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.fragment.BaseLoginFragment;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthLoginState;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.util.DranoToSdkCommon;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 네이버 로그인 헬퍼 클래스.
 */
public final class NaverLoginHelper extends LoginHelper {
    /**
     * Both fields are null until initOAuthLogin succeeds, so startLogin and reauthorize call it
     * before using either.
     */
    public OAuthLogin oauthLogin;
    public OAuthLoginHandler loginHandler;

    public NaverLoginHelper(LoginHelper.LoginCallback callback) {
        // The platform name given here is what login sends in RequestLogin.
        super(LoginManager.NAVER, "naver", callback);
    }

    @Override
    public void startLogin(BaseLoginFragment fragment) {
        // On failure initOAuthLogin has already reported error 100, and clearSession then resets
        // the stored login type, account id and token.
        if (!initOAuthLogin(fragment.getActivity())) {
            clearSession();
            return;
        }

        // An OK state means the SDK already holds a usable token, so the profile can be fetched
        // without showing any login screen.
        if (OAuthLoginState.OK.equals(OAuthLogin.getInstance().getState(fragment.getActivity()))) {
            // NOTE this method may block ... do in background thread
            new FetchProfileTask().execute(this);
        } else {
            // The stale session is cleared, then the SDK is configured again so that a new handler
            // bound to this activity receives the OAuth result.
            clearSession();

            if (initOAuthLogin(fragment.getActivity())) {
                oauthLogin.startOauthLoginActivity(fragment.getActivity(), loginHandler);
            }
        }
    }

    @Override
    public void doLogout(Activity activity) {
        Log.d("NaverLoginHelper", "do logout");
        doLogout(activity, false);
    }

    @Override
    public void doLogout(Activity activity, boolean keepSession) {
        // The Naver SDK is always logged out. keepSession only decides whether refreshSession
        // clears the token and fires onLogout.
        OAuthLogin.getInstance().logout(PangApplication.getApplication());

        // handleLoginResult and RecoverClickListener pass true on blocked, unknown or failed
        // results, so only a user logout reaches refreshSession, which nulls the token and fires
        // onLogout.
        if(!keepSession) {
            LoginManager.getInstance().refreshSession();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always returns false; the SDK delivers its outcome through OAuthHandler instead.
        return false;
    }

    @Override
    public void reauthorize(BaseLoginFragment fragment) {
        if (!initOAuthLogin(fragment.getActivity())) return;
        oauthLogin.startOauthLoginActivity(fragment.getActivity(), loginHandler);
    }

    public final boolean initOAuthLogin(Activity activity) {
        // There is no null check on gameInfo; PangLoginManager.login only opens the login screen
        // once gameInfo is set.
        GetGameInformation.Data.NaverAuthValueObject naverInfo = DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo.getNaver();
        if (naverInfo == null) {
            reportError(100, "init fail.");
            return false;
        }

        final String CLIENT_ID = naverInfo.getClientId();
        final String CLIENT_SECRET = naverInfo.getClientSecret();
        final String CLIENT_NAME = naverInfo.getClientName();

        // A missing client id, secret or name gets the same error 100 as missing Naver settings.
        if (CLIENT_ID == null || CLIENT_SECRET == null || CLIENT_NAME == null) {
            reportError(100, "init fail.");
            return false;
        }

        // 로그인 인스턴스 얻기
        oauthLogin = OAuthLogin.getInstance();
        oauthLogin.init(activity, CLIENT_ID, CLIENT_SECRET, CLIENT_NAME);

        // 로그인 핸들러 설정
        loginHandler = new OAuthHandler(this, activity);

        return true;
    }

    public static final class OAuthHandler extends OAuthLoginHandler {
        public NaverLoginHelper helper;
        public WeakReference<Activity> activityRef;

        public OAuthHandler(NaverLoginHelper helper, Activity activity) {
            this.helper = helper;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run(boolean success) {
            // A failed or cancelled OAuth flow clears the session and re-enables the login buttons
            // through onLoginCancel.
            if (success) {
                new FetchProfileTask().execute(helper);
            } else {
                helper.clearSession();
                helper.onLoginCancel();
            }
        }
    }

    /**
     * doInBackground fills userId, email and hasProfile, and onPostExecute reads them on the main
     * thread after it returns the raw response body.
     */
    public static final class FetchProfileTask extends AsyncTask<NaverLoginHelper, Void, String> {
        public NaverLoginHelper helper;
        public boolean hasProfile;
        public String userId;
        public String email;

        @Override
        protected String doInBackground(NaverLoginHelper... params) {
            helper = params[0];
            OAuthLogin oauthLogin = OAuthLogin.getInstance();
            Activity activity = LoginManager.getInstance().getActivity();

            String token = oauthLogin.getAccessToken(activity);// 네아로 접근 토큰
            String url = "https://openapi.naver.com/v1/nid/me";
            String content = oauthLogin.requestApi(activity, token, url);
            // A null body means the API call produced nothing; onPostExecute turns that into error
            // 100.
            if (content == null) {
                return content;
            }
            try {
                JSONObject json = new JSONObject(content);
                String message = json.getString("message");
                // getString throws when id or email is absent, and the catch below handles it in
                // the same way as a non-success message.
                if ("success".equals(message)) {
                    JSONObject response = json.getJSONObject("response");
                    userId = response.getString("id");
                    email = response.getString("email");
                    // Both values must be non-empty; for example an empty email leaves hasProfile
                    // false, and error 120 is reported with the raw body.
                    hasProfile = !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(email);
                } else {
                    // Deleting the token makes the next startLogin see a non-OK state and go
                    // through the OAuth activity again.
                    OAuthLogin.getInstance().logoutAndDeleteToken(activity);
                    return content;
                }
            } catch (JSONException e) {
                OAuthLogin.getInstance().logoutAndDeleteToken(activity);
                e.printStackTrace();
                return content;
            }

            return content;
        }

        @Override
        protected void onPostExecute(String content) {
            if (content == null) {
                helper.reportError(100, "content is null");
            } else if (hasProfile) {
                // The email is passed as the profileJson argument of LoginHelper.login.
                helper.login(userId, email);
            } else {
                helper.reportError(120, content);
            }
        }
    }
}
