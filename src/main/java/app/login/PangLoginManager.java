/*
 * Concrete LoginManager that keeps one LoginHelper per login type, opens the login screen, records
 * a successful login and tears the session down on logout or withdrawal. login shows
 * LoginFragment, or an init-required dialog, on the UI thread and remembers the activity. Helpers
 * later call notifyLogin, which stores the token, account id and login type in shared singletons
 * and informs the LoginStateCallback. logout looks up the stored type, reuses that type's helper
 * and lets it sign out; for a full logout this ends in refreshSession clearing the token and
 * firing onLogout. Withdrawal sends a Withdraw request whose WithdrawListener calls logout on
 * success.
 */
package app.login;

import app.fragment.ShowFragmentTask;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import app.billing.onestore.BillingUtils;
import app.customerservice.dialog.DialogBuilder;
import app.fragment.BaseLoginFragment;
import app.support.AdIdFetcher;
import app.support.AdIdSaver;
import app.support.AppSettingsNavigator;

import com.dranoto.sdk.R;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.Withdraw;
import com.dranoto.sdk.tracking.TrackingManager;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.dranoto.sdk.util.Preferences;

import java.lang.ref.WeakReference;

/**
 * 로그인 매니저.
 */
public class PangLoginManager extends LoginManager {
    /**
     * Set by login and read through getActivity by helpers and dialogs; it is weak, so getActivity
     * returns null once that activity has been collected.
     */
    public WeakReference<Activity> activityRef;
    /**
     * It may be null, and every notification checks it before use.
     */
    public LoginStateCallback stateCallback;

    /**
     * Helpers are cached by login type, so a helper's fields, such as the Naver OAuth handler,
     * persist from one login to the next.
     */
    public SparseArray<LoginHelper> loginHelpers = new SparseArray<>();

    @Override
    public LoginHelper createLoginTask(int loginType, LoginHelper.LoginCallback callback) {
        // A cached helper is reused with only its callback swapped; logout passes null here, which
        // makes the helper's callback-guarded methods (login, reportError, clearSession) do
        // nothing until the next login sets a new callback.
        LoginHelper task = loginHelpers.get(loginType);

        if (task == null) {
            switch (loginType) {
            case GOOGLE:
                task = new GoogleLoginHelper(callback);
                break;
            case FACE_BOOK:
                task = new FacebookLoginHelper(callback);
                break;
            case NAVER:
                task = new NaverLoginHelper(callback);
                break;
            }

            // A type outside the three cases leaves task null; null is stored and returned, and a
            // later call for that type tries creation again because get returns null.
            loginHelpers.put(loginType, task);
        } else {
            task.callback = callback;
        }

        return task;
    }

    @Override
    public int getLoginType() {
        // Returns NONE when no login type has been stored.
        return Preferences.LazyHolder.INSTANCE.prefs.getInt("login_type", NONE);
    }

    @Override
    public void clearSession() {
        // Only notifies onClosed; the token and stored login type stay as they are, unlike
        // LoginHelper.clearSession.
        if (stateCallback != null) {
            stateCallback.onClosed();
        }
    }

    @Override
    public boolean isLogin() {
        // Login state is just the presence of a token, which notifyLogin sets and refreshSession
        // and LoginHelper.clearSession null.
        return DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken != null;
    }

    @Override
    public void login(final Activity activity, int loginType) {
        ShowFragmentTask task;

        // Without game info the login screen is not shown; helpers such as NaverLoginHelper read
        // gameInfo without a null check.
        if(DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo == null) {
            DialogBuilder dialog = new DialogBuilder().setMessage(R.string.dialog_need_init_first_msg)
                    .setPositiveButton(android.R.string.ok);

            String tag = dialog.getTagName();
            task = new ShowFragmentTask(dialog, activity, null, tag);
        } else {
            // This log record depends on BillingUtils.hasFeature and is sent without a listener,
            // so its outcome is not observed.
            if (BillingUtils.hasFeature(2)) {
                new SDKLog.Builder(2, "login").put("type", loginType)
                                              .put("keyHash", AppSettingsNavigator.getKeyHash(activity))
                                              .build()
                                              .send(null);
            }

            //loginType 유효성 검증
            if (loginType == NONE) return;

            // A NONE type has already returned above, after the log record was sent, so nothing is
            // shown and activityRef keeps its previous activity.
            activityRef = new WeakReference<>(activity);

            LoginFragment fragment = FragmentHelper.instantiate(activity, LoginFragment.class);

            fragment.loginType = loginType;
            fragment.listener = new LoginResultListener();

            String tag = fragment.getTagName();

            task = new ShowFragmentTask(fragment, activity, null, tag);

        }
        // Both branches post to the UI thread, so login can be called from any thread.
        activity.runOnUiThread(task);
    }

    @Override
    public void logout(Activity activity) {
        int loginType = Preferences.LazyHolder.INSTANCE.prefs.getInt("login_type", NONE);

        // With no stored type no helper is created and onLogout is not fired.
        if (loginType == NONE) return;

        LoginHelper task = createLoginTask(loginType, null);
        // For Naver the one-argument doLogout passes keepSession=false and so reaches
        // refreshSession.
        task.doLogout(activity);
    }

    @Override
    public void refreshSession() {
        DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken = null;
        // When setLoginType returns false, onLogout is delivered on a new thread after a 200 ms
        // sleep, not synchronously on the caller's thread.
        if (!Preferences.LazyHolder.INSTANCE.setLoginType(NONE)) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (stateCallback != null) {
                        stateCallback.onLogout();
                    }
                }
            }.start();
        } else {
            if (stateCallback != null) {
                stateCallback.onLogout();
            }
        }
    }

    @Override
    public void setLoginStateCallback(LoginStateCallback callback) {
        this.stateCallback = callback;
    }

    @Override
    public void showLogoutDialog(final Activity activity) {
        DialogBuilder dialog = new DialogBuilder().setMessage(R.string.dialog_logout_ask_msg)
                .setPositiveButton(R.string.logout);
        dialog.negativeRes = android.R.string.cancel;
        // Only the positive button logs out; cancel just closes the dialog.
        dialog.clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            logout(activity);
                        }
                    }
                };

        String tag = dialog.getTagName();
        activity.runOnUiThread(new ShowFragmentTask(dialog, activity, null, tag));
    }

    @Override
    public Activity getActivity() {
        return this.activityRef == null ? null : this.activityRef.get();
    }

    /**
     * handleLoginResult passes its recoverCode as accessToken; in the recovery path
     * RecoverClickListener supplies getUserToken() in that slot and getAccountId() as uuid, and
     * these become userToken and accountId below.
     */
    @Override
    public void notifyLogin(int type, String uuid, String accessToken) {
        if (BillingUtils.hasFeature(4096)) {
            new SDKLog.Builder(4096, "onLogin").put("type", type).build().send(null);
        }

        TrackingManager trackingManager = TrackingManager.LazyHolder.INSTANCE;

        // The flag defaults to true, so the first login ever tracks First_Login once and clears
        // the flag; every later login tracks the two other events.
        if(Preferences.LazyHolder.INSTANCE.prefs.getBoolean("First_Login", true)){
            Preferences.LazyHolder.INSTANCE.prefs.edit().putBoolean("First_Login", false).apply();
            trackingManager.trackEvent(0, "First_Login", null);
        } else {
            trackingManager.trackEvent(2, "Login", null);
            trackingManager.trackEvent(1, "login", null);
        }

        // The token and account are stored before onLogin, so the callback already sees isLogin()
        // as true.
        DranoToSdkCommon.AppData.LazyHolder.INSTANCE.userToken = accessToken;
        DranoToSdkCommon.AppData.LazyHolder.INSTANCE.accountId = uuid;

        Preferences.LazyHolder.INSTANCE.setLoginType(type);

        if (stateCallback != null) {
            stateCallback.onLogin(accessToken);
        }

        // The advertising id is fetched on the shared AsyncTask pool after each login.
        AdIdSaver adIdSaver = new AdIdSaver(DranoToSdkCommon.AppData.LazyHolder.INSTANCE);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new AdIdFetcher(adIdSaver));
    }

    @Override
    public void sendLoginEvent(String platform, int result, String message) {
        // For example platform "naver" and message "init fail." produce "login fail [naver, init
        // fail.]", which onError receives in place of the raw message.
        String loginError = "login fail [" + platform + ", " + message + "]";
        Log.d("LoginManager", loginError);

        if (BillingUtils.hasFeature(8192)) {
            new SDKLog.Builder(8192, "onLoginError").put("platformName", platform)
                                                    .put("code", result)
                                                    .put("reason", message)
                                                    .build()
                                                    .send(null);
        }

        if (stateCallback != null) {
            stateCallback.onError(result, loginError);
        }
    }

    @Override
    public void withdraw(final Activity activity, final OnWithdrawCallback callback) {
        // Sends without asking the user; showWithdrawDialog sends the same request only after the
        // positive button.
        Withdraw request = new Withdraw(false);
        request.send(new WithdrawListener(this, callback, activity));
    }

    @Override
    public void showWithdrawDialog(final Activity activity, final OnWithdrawCallback callback) {
        DialogBuilder dialog = new DialogBuilder().setTitle(R.string.withdraw_account)
                .setMessage(R.string.dialog_withdraw_ask_msg)
                .setPositiveButton(R.string.withdraw_account);
        dialog.negativeRes = android.R.string.cancel;
        dialog.clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // WithdrawListener logs out on success unless the callback's
                            // onWithdraw returns true.
                            new Withdraw(false).send(new WithdrawListener(PangLoginManager.this, callback, activity));
                        }
                    }
                };

        String tag = dialog.getTagName();
        activity.runOnUiThread(new ShowFragmentTask(dialog, activity, null, tag));
    }


}
