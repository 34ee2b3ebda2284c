package com.dranoto.sdk;

import app.billing.onestore.BillingUtils;
import app.initial.CountryCodeListener;
import app.initial.GlinkStopListener;
import app.initial.InitErrorMessages;
import app.initial.InitPermissionListener;
import app.initial.SdkInitializer;
import app.customerservice.dialog.DialogBuilder;
import app.fcm.FcmTokenRequester;
import app.fragment.ShowFragmentTask;
import app.permission.PermissionFragmentLauncher;
import app.permission.PermissionManagerImpl;
import app.support.AdIdFetcher;
import app.support.AppSettingsNavigator;
import app.support.ForegroundDetector;
import app.support.InstallReferrerFetcher;
import app.tracking.AnalyticsTracker;
import app.tracking.SessionTracker;
import app.initial.loading.FinishDialogHost;
import app.initial.loading.FinishDialogRunnable;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.naver.glink.android.sdk.Glink;
import com.dranoto.sdk.customer_service.CsManager;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.CountryCode;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.network.vo.LeaveChannel;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.UpdatePushFlag;
import com.dranoto.sdk.network.vo.UserData;
import com.dranoto.sdk.permission.PermissionManager;
import com.dranoto.sdk.theme.PangThemeProvider;
import com.dranoto.sdk.tracking.TrackingManager;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.dranoto.sdk.util.Preferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DranoTo SDK 초기화, 마케팅 Tracking 등 사용
 */
@SuppressWarnings({"unused", "deprecation"})
public final class PangSdk extends DranoToSdkCommon {

    /**
     * 초기화 작업 완료 후 콜백
     */
    public interface PangSdkInitializeListener {
        /**
         * 초기화 작업이 완료
         */
        void onCompleted();

        /**
         * 초기화 작업 중 문제가 발생
         * @param errorCode 문제 코드 번호
         * @param errorMsg 문제 메시지
         */
        void onError(int errorCode, String errorMsg);
    }

    /**
     * 게임 종료시 사용할 콜백
     */
    public interface OnGameFinishDialogListener {
        /**
         * @return true를 반환하면 SDK에서 게임을 종료하지 않음
         *          false를 반환하면 {@link PangSdk#gameFinish(Activity)}를 호출
         */
        boolean onFinish();
    }

    // The token is null when the request fails.
    public interface OnFcmTokenReceiver {
        /**
         *
         * @param token fcm token 값
         */
        void onReceived(String token);
    }

    /**
     * 푸시 설정 변경 콜백
     */
    public interface OnUpdatePushFlagListener {

        /**
         * 성공
         */
        void onSuccess();

        /**
         * 실패
         * @param errorCode 에러코드
         * @param errorMsg 에러 메시지
         */
        void onError(int errorCode, String errorMsg);
    }

    // INSTANCE is built on the first getInstance call, and class initialization guarantees it is
    // constructed exactly once across threads.
    public static class LazyHolder {
        private static final PangSdk INSTANCE = new PangSdk();

        private LazyHolder() {}
    }

    /**
     * DranoTo singleton 객체를 반환
     * @return DranoTo Singleton 객체
     */
    public static PangSdk getInstance() {
        return LazyHolder.INSTANCE;
    }

    // The field is volatile so the unlocked reads in showNaverCafe and hideNaverCafe see the
    // latest value written under the lock in startInit.
    public volatile int initState = 0;

    public FcmTokenRequester fcmTokenHolder;

    public PangSdk() {
        if (PangApplication.getApplication() == null) {
            // This is thrown while the holder's static initializer runs, so class initialization
            // fails and every later getInstance call fails as well. PangApplication must have its
            // application set before the first getInstance call.
            throw new ExceptionInInitializerError(InitErrorMessages.REQUIRE_APPLICATION_MESSAGE);
        }
        createCoreState();
    }

    public SdkInitializer coreState;

    /**
     * 초기화를 시작할 때 공통으로 사용되는 메서드. {@link #init(Activity, PangSdkInitializeListener, String...)}
     * , {@link #initData(Activity, PangSdkInitializeListener)} 에서 호출
     *
     * @param isInit 필요 권한 요청시 값이 true, example) init(...) , false) initData(...)
     * @param activity AppCompatActivity 상속 객체 혹은 Activity 사용 가능
     * @param listener init 후 작업 콜백 리스너
     * @param permissions 요청할 권한. 빈 배열이면 manifest에 선언된 모든 android.permission 권한을 요청, null이면 요청하지 않음
     */
    public final void startInit(boolean isInit, final Activity activity, PangSdkInitializeListener listener, final String... permissions) {
        if (!PangApplication.isReleaseMode()) {
            // The toast appears on every call in non-release builds, including calls that the
            // state check below ignores.
            activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(),
                    "Test Mode\nDranoTo SDK 0.4.94\nAndroid SDK " + Build.VERSION.SDK_INT,
                    Toast.LENGTH_LONG)
                    .show());
        }

        synchronized (this) {
            // initState is 0 before init, 1 while init runs and 2 once it has finished. The check
            // and the set share one lock, so two concurrent calls cannot both start init. A call
            // that arrives while init is running returns here, and its listener is neither stored
            // nor called.
            if (initState == 1) return;
            // An init that has already completed answers at once through onCompleted and does not
            // repeat the permission and network steps.
            if (initState == 2) {
                listener.onCompleted();
                return;
            }
            initState = 1;
        }

        TrackingManager.LazyHolder.INSTANCE.trackEvent(1, "app_open", null);
        if (AppData.LazyHolder.INSTANCE.apiKey == null) {
            // The API key is read from the string resource dranoto_api_key only when it has not
            // been set already.
            AppData.LazyHolder.INSTANCE.apiKey = BillingUtils.getStringResource(PangApplication.getApplication(), "dranoto_api_key");
        }
        if (AppData.LazyHolder.INSTANCE.apiKey != null) {
            // This runs once per coreState. The install referrer and ad ID fetch starts only on
            // the first init, and only while no install_id has been stored.
            if (!coreState.started) {
                coreState.started = true;
                if (Preferences.LazyHolder.INSTANCE.prefs.getString("install_id", null) == null) {
                    InstallReferrerFetcher installReferrerFetcher = new InstallReferrerFetcher();
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new AdIdFetcher(installReferrerFetcher));
                }
            }

            this.coreState.activityRef = new WeakReference<>(activity);
            this.coreState.initializeListener = listener;
            this.coreState.permissionsRequested = isInit;

            AppData data = AppData.LazyHolder.INSTANCE;
            // Session data from any earlier init is cleared so that nothing reads a stale gameInfo
            // or userToken while this init is running.
            data.gameInfo = null;
            data.userToken = null;
            data.accountId = null;
            data.timestamp = null;

            // The permission fragment and the finish dialog host are touched only on the UI
            // thread.
            activity.runOnUiThread(() -> {
                SdkInitializer initializer = this.coreState;
                String[] requested = permissions;
                if (initializer.permissionsRequested) {
                    if (initializer.getActivity() != null) {
                        // 빈 배열이면 manifest에 선언된 android.permission 권한 전체를 요청 대상으로 사용
                        if (requested != null && requested.length == 0) {
                            requested = null;
                            Context context = initializer.getActivity();
                            try {
                                String[] declared = context.getPackageManager()
                                        .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                                ArrayList<String> list = new ArrayList<>();
                                for (String permission : declared) {
                                    if (permission.startsWith("android.permission")) {
                                        list.add(permission);
                                    }
                                }
                                if (list.size() != 0) {
                                    // FOREGROUND_SERVICE exists only from API 28, so on older
                                    // devices it is dropped instead of being requested.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                        list.remove("android.permission.FOREGROUND_SERVICE");
                                    }
                                    requested = list.toArray(new String[0]);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        if (requested != null && requested.length != 0) {
                            PermissionManager manager = PermissionManager.LazyHolder.INSTANCE;
                            Activity target = initializer.getActivity();
                            InitPermissionListener permissionListener = new InitPermissionListener(initializer);
                            PermissionManagerImpl managerImpl = (PermissionManagerImpl) manager;
                            String[] denied = managerImpl.filterDeniedPermissions(target, requested);
                            // A null result means nothing is left to ask for, so the listener is
                            // called directly and the permission fragment is not shown.
                            if (denied == null) {
                                permissionListener.onResult(Activity.RESULT_OK, null);
                            } else {
                                Bundle bundle = new Bundle();
                                // The fragment receives both the full requested list and the
                                // subset that is still denied.
                                bundle.putStringArray("extra_all_permissions", requested);
                                bundle.putStringArray("extra_request_permissions", denied);
                                target.runOnUiThread(new PermissionFragmentLauncher(managerImpl, target, permissionListener, bundle));
                            }
                        } else {
                            // With no permissions to request, init continues straight to its
                            // remaining steps.
                            initializer.requestCountryCode();
                        }
                    }
                } else if (initializer.getActivity() != null) {
                    // The initData path skips permissions entirely and starts from the country
                    // code request.
                    new CountryCode().send(new CountryCodeListener(initializer));
                }
                WeakReference<Activity> activityRef = initializer.activityRef;
                // This is skipped when the init activity has already been garbage collected.
                if (activityRef != null && activityRef.get() != null) {
                    FinishDialogHost host = FinishDialogHost.findHost(initializer.activityRef.get());
                    if (host != null) {
                        host.blocked = false;
                        host.post(new FinishDialogRunnable(host, 0));
                    }
                }
            });
        } else {
            // Without an API key, init reports error 20000 and no permission or network step runs.
            // The state goes back to "not started", so a later init call is answered again.
            initState = 0;
            listener.onError(20000, "not find dranoto_api_key in string resources.");
        }
    }

    public final void createCoreState() {
        coreState = new SdkInitializer();
    }
    
    /**
     * DranoTo SDK를 초기화
     *
     * 초기화시 권한 요청을 진행
     *
     * @param activity AppCompatActivity 상속 객체 혹은 Activity 사용 가능
     * @param listener 초기화 과정이 완료 된 후 호출되는 callback listener {@link PangSdkInitializeListener}.
     * @param permissions 권한 종류 이름. 빈 배열이면 manifest에 선언된 모든 권한을 요청
     */
    public void init(final Activity activity, PangSdkInitializeListener listener, String... permissions) {
        startInit(true, activity, listener, permissions);
    }

    /**
     * DranoTo SDK를 초기화
     *
     * {@link #init(Activity, PangSdkInitializeListener, String...)}과 동작은 거의 유사하나,
     * 권한 요청이 생략 되고 나머지 데이터에 대한 초기화 작업을 진행
     *
     * @param activity AppCompatActivity 상속 객체 혹은 Activity 사용 가능
     * @param listener 초기화 과정이 완료 된 후 호출되는 callback listener {@link PangSdkInitializeListener}.
     */
    public void initData(Activity activity, PangSdkInitializeListener listener) {
        startInit(false, activity, listener);
    }

    /**
     * @param activity 종료할 Activity 객체
     */
    public void gameFinish(Activity activity) {
        if (BillingUtils.hasFeature(16)) {
            new SDKLog.Builder(16, "gameFinish").build().send(null);
        }
        // gameFinish resets the init state and session data, then ends the process. Because of
        // exit(0), no code placed after a call to gameFinish ever runs.
        initState = 0;
        AppData data = AppData.LazyHolder.INSTANCE;
        data.gameInfo = null;
        data.userToken = null;
        data.accountId = null;
        data.timestamp = null;
        if (activity != null) {
            activity.finishAffinity();
        }
        System.runFinalization();
        System.exit(0);
    }

    /**
     * PangSDK 로그인 이후 이용하는 "매체명" 설정.
     * @param channel 설정값
     */
    public void enterChannel(String channel) {
        AnalyticsTracker tracker = (AnalyticsTracker) TrackingManager.LazyHolder.INSTANCE;
        boolean notLoggedIn = AppData.LazyHolder.INSTANCE.userToken == null;
        if (BillingUtils.hasFeature(1048576)) {
            new SDKLog.Builder(1048576, "enterChannel").put("channel", channel).put("userToken", !notLoggedIn).build()
                    .send(null);
        }
        // Channel tracking needs a logged-in user, meaning a non-null userToken. Otherwise the
        // call is only logged.
        if (notLoggedIn) {
            Log.d("TrackingManager", "ignore channel tracking. need login");
        } else {
            SessionTracker sessionTracker = tracker.sessionTracker;
            Application application = PangApplication.getApplication();
            // The lifecycle detector is created and registered lazily, and only once per process.
            if (ForegroundDetector.instance == null) {
                application.registerActivityLifecycleCallbacks(ForegroundDetector.instance = new ForegroundDetector());
            }
            ForegroundDetector detector = ForegroundDetector.instance;
            // The contains check keeps the session tracker registered only once, even when
            // enterChannel is called repeatedly.
            if (!detector.listeners.contains(sessionTracker)) {
                detector.listeners.add(sessionTracker);
            }
            SessionTracker.TimerHandler handler = sessionTracker.handler;
            if (handler == null) {
                sessionTracker.handler = new SessionTracker.TimerHandler(channel);
            } else {
                // A later call only replaces the channel on the existing handler.
                handler.channel.setChannel(channel);
            }
            // Pending reports are removed first, so at most one stays queued and rapid calls do
            // not pile up sends.
            sessionTracker.handler.removeMessages(SessionTracker.TimerHandler.MSG_REPORT);
            sessionTracker.handler.sendEmptyMessage(SessionTracker.TimerHandler.MSG_REPORT);
        }
    }

    /**
     * {@link PangSdk#enterChannel(String)} 상태를 초기화.
     */
    public void leaveChannel() {
        AnalyticsTracker tracker = (AnalyticsTracker) TrackingManager.LazyHolder.INSTANCE;
        boolean notLoggedIn = AppData.LazyHolder.INSTANCE.userToken == null;
        if (BillingUtils.hasFeature(1048576)) {
            new SDKLog.Builder(1048576, "leaveChannel").put("userToken", !notLoggedIn).build().send(null);
        }
        // Only pending channel messages are removed. The handler itself is kept, so a later
        // enterChannel reuses it. LeaveChannel is sent whether or not the user is logged in.
        Handler handler = tracker.sessionTracker.handler;
        if (handler != null) {
            handler.removeMessages(SessionTracker.TimerHandler.MSG_REPORT);
        }
        new LeaveChannel().send(null);
        Log.d("TrackingImp", "leave channel");
    }

    public void notifyEvent(String eventName, Bundle params) {
        TrackingManager.LazyHolder.INSTANCE.trackEvent(0, eventName, params);
    }

    /**
     * 고객센터 화면을 생성
     *
     * @param activity 현재 활성화 되어 있는 activity
     */
    public void showCustomerServiceCenter(Activity activity) {
        if (AppData.LazyHolder.INSTANCE.gameInfo == null) {
            Log.e("PangSdk", "Need PangSDK initialized.");
            return;
        }

        if (!LoginManager.getInstance().isLogin()) {
            Log.e("PangSdk", "Need PangSDK Login");
            return;
        }
        CsManager.getInstance().startCustomerServiceActivity(activity);
    }

    /**
     * SDK 언어를 설정하는 함수. 지원되지 않는 언어값은 무시
     * <br>네이버 카페 글로벌이 초기화된 경우 채널 코드도 함께 변경
     * @param langCode 설정할 언어값
     */
    public void setLanguage(String langCode) {
        // Unsupported codes are printed to the log and otherwise ignored.
        if (!LanguageUtil.isSupportedLanguage(langCode)) {
            new IllegalArgumentException("Not supported language: " + langCode).printStackTrace();
            return;
        }
        String lang = Preferences.LazyHolder.INSTANCE.getLanguageCode();
        // Nothing is written when the language is unchanged. On a change, the theme cache is
        // cleared and the new code is stored.
        if (lang == null || !lang.equals(langCode)) {
            PangThemeProvider.LazyHolder.INSTANCE.themeCache.clear();
            Preferences.LazyHolder.INSTANCE.prefs.edit().putString("language_code", langCode).apply();
            // The Glink channel is updated only after showNaverCafe has set up the global cafe.
            if (this.coreState != null && this.coreState.globalCafeInitialized) {
                Glink.setChannelCode(this.coreState.getConfigString(langCode));
            }
        }
    }

    /**
     * PangSDK에서 설정된 언어 값을 반환
     *
     * @return 언어설정 스트링
     */
    public String getLanguage() {
        return Preferences.LazyHolder.INSTANCE.getLanguageCode();
    }

    public Locale getLocale() {
        return LanguageUtil.getLocale(getLanguage());
    }

    // This returns null until a network country code has been stored.
    public String getNetWorkCountryCode() {
        return Preferences.LazyHolder.INSTANCE.prefs.getString("network_country_code", null);
    }

    /**
     * 푸시 알림 설정시 사용
     *
     * @param push 푸시 수신 설정 값 (요청에는 항상 true로 전송)
     * @param night 야간 수신 설정값
     * @param listener 설정 변경 여부에 따라 호출되는 리스너
     */
    public void updatePushFlags(final boolean push, final boolean night, final OnUpdatePushFlagListener listener) {
        new UpdatePushFlag(true, night).send(new Request.OnRequestListener() {
            @Override
           public void onSuccess(Request request) {
                PSRequest response = (UpdatePushFlag) request;
                if (response.success) {
                    // Only the night setting is stored locally, and only after the server reports
                    // success.
                    Preferences.LazyHolder.INSTANCE.prefs.edit().putBoolean("push_receive_night", night).apply();
                    listener.onSuccess();
                } else {
                    listener.onError(response.result, response.message);
                }
            }

           @Override
           public void onError(Request request) {
               PSRequest response = (UpdatePushFlag) request;
               listener.onError(response.result, response.message);
            }
        });
    }

    public boolean getPushFlagNight() {
        return Preferences.isPushNightEnabled();
    }

    public void notifyLevelUp(int newLevel) {
        AnalyticsTracker tracker = (AnalyticsTracker) TrackingManager.LazyHolder.INSTANCE;
        boolean notLoggedIn = AppData.LazyHolder.INSTANCE.userToken == null;
        if (BillingUtils.hasFeature(1048576)) {
            new SDKLog.Builder(1048576, "notifyLevelUp").put("userToken", !notLoggedIn).put("level", newLevel).build()
                    .send(null);
        }
        if (notLoggedIn) {
            Log.d("TrackingManager", "ignore level up tracking. need login");
        } else {
            // Facebook logging is skipped when that SDK is not initialized. Firebase failures are
            // caught so they do not stop the session handler update below.
            if (FacebookSdk.isInitialized()) {
                AppEventsLogger logger = AppEventsLogger.newLogger(PangApplication.getApplication());
                Bundle bundle = new Bundle();
                bundle.putInt("fb_level", newLevel);
                logger.logEvent("fb_mobile_level_achieved", bundle);
            }
            try {
                Bundle bundle = new Bundle();
                bundle.putLong("level", newLevel);
                FirebaseAnalytics.getInstance(PangApplication.getApplication()).logEvent("level_up", bundle);
            } catch (Exception e) {
                Log.e("TrackingManager", "notifyLevelUp: firebase level logEvent fail.");
            }
            SessionTracker.TimerHandler handler = tracker.sessionTracker.handler;
            // Sending a level-up needs the handler that enterChannel creates.
            if (handler == null) {
                Log.d("TrackingImp", "ignore level up, enterChannel was not called.");
            } else {
                handler.pendingLevel = newLevel;
                // 전송 간격(초)의 1/3 만큼 직전 레벨업 이후 시간을 두고 전송
                int interval = handler.delay;
                long delay;
                if (interval > 0) {
                    // The wait is a third of the configured interval, converted to milliseconds.
                    // For example, a delay of 30 gives 30 * 1000 / 3 = 10000 ms. The
                    // product is computed in int before it is widened, so this holds only for
                    // intervals up to 2147483 seconds.
                    delay = interval * 1000 / 3;
                } else if (interval == -1) {
                    delay = handler.randomDelay * 1000 / 3;
                } else {
                    delay = 0L;
                }
                Message message = handler.obtainMessage(SessionTracker.TimerHandler.MSG_UPDATE_LEVEL);
                long when = message.getWhen();
                // Only the part of the delay that has not yet passed since lastLevelUpWhen is
                // waited. A negative remainder is clamped to zero, so the message is sent
                // immediately.
                long remaining = delay - (when - handler.lastLevelUpWhen);
                long wait = remaining >= 0L ? remaining : 0L;
                handler.lastLevelUpWhen = when;
                handler.sendMessageDelayed(message, wait);
            }
        }
    }

    public void notifyChangedCharacterName(String server, String charName) {
        boolean notLoggedIn = AppData.LazyHolder.INSTANCE.userToken == null;
        if (BillingUtils.hasFeature(1048576)) {
            new SDKLog.Builder(1048576, "notifyCharacterName").put("userToken", !notLoggedIn).put("channel", server)
                    .put("name", charName).build().send(null);
        }
        if (notLoggedIn) {
            Log.d("TrackingManager", "ignore character name tracking. need login");
        } else {
            try {
                // The request body is {"character_added": [server, charName]}.
                new UserData(new JSONObject().put("character_added", new JSONArray().put(0, server).put(1, charName)))
                        .send(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * FCM Token을 전달 받기 위해 Listener를 등록, 실패시 null
     *
     * @param listener 푸시 토큰획득 결과 리스너
     */
    public void requestFcmToken(OnFcmTokenReceiver listener) {
        if (fcmTokenHolder == null) {
            fcmTokenHolder = new FcmTokenRequester();
        }
        FcmTokenRequester requester = fcmTokenHolder;
        // Once a token has been received, later callers get it at once. Before that, listeners are
        // queued, and only the call that finds no tokenTask starts the Firebase request.
        synchronized (requester) {
            if (requester.completed) {
                listener.onReceived(requester.token);
            } else {
                requester.receivers.add(listener);
                if (requester.tokenTask == null) {
                    try {
                        requester.tokenTask = FirebaseMessaging.getInstance().getToken();
                        requester.tokenTask.addOnCompleteListener(requester.tokenListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If starting the request throws, this listener receives null.
                        listener.onReceived(null);
                    }
                }
            }
        }
    }

    /**
     * 네이버 카페 화면을 생성
     *
     * @param activity 현재 활성화 된 activity
     */
    public void showNaverCafe(final Activity activity) {
        // This requires a completed init and relies on gameInfo having been filled by it.
        if (coreState == null || initState != 2) {
            Log.e("PangSdk", "init not completed");
            return;
        }

        final SdkInitializer init = coreState;

        GetGameInformation.Data.NaverAuthValueObject naverAuth = AppData.LazyHolder.INSTANCE.gameInfo.getNaver();
        if (naverAuth != null) {
            try {
                // The cafe needs a nonzero cafe ID plus a client ID and secret. If any of these is
                // missing, cafe setup is skipped silently.
                if (naverAuth.getCafeId() != 0 && !TextUtils.isEmpty(naverAuth.getClientId())
                        && !TextUtils.isEmpty(naverAuth.getClientSecret())) {
                    init.cafeInitialized = true;
                    Glink.init(activity, naverAuth.getClientId(), naverAuth.getClientSecret(), naverAuth.getCafeId());
                }
                GetGameInformation.Data.NaverAuthValueObject.MootValueObject moot = naverAuth.getGlobal();
                if (moot != null && !TextUtils.isEmpty(moot.getConsumerKey()) && !TextUtils.isEmpty(moot.getConsumerSecretKey())
                        && moot.getComunityNo() != 0) {
                    // This flag is what lets setLanguage update the Glink channel code later.
                    init.globalCafeInitialized = true;
                    Glink.setChannelChangeable(activity, moot.isChannelChangeable());
                    Glink.initGlobal(activity, moot.getConsumerKey(), moot.getConsumerSecretKey(), moot.getComunityNo(),
                            moot.getLoungeNo());
                    init.config = moot.getChannelCode();
                    // The channel code is looked up in config by the current language. When
                    // none is found, the Glink default channel is kept.
                    String channelCode = init.getConfigString(Preferences.LazyHolder.INSTANCE.getLanguageCode());
                    if (channelCode != null) {
                        Glink.setChannelCode(channelCode);
                    }
                }
                // The home screen opens only if at least one of the two setups above ran.
                if (init.cafeInitialized || init.globalCafeInitialized) {
                    Glink.setOnSdkStoppedListener(new GlinkStopListener(init, activity));
                    Glink.startHome(activity);
                }
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 네이버 카페 위젯 사용 설정
     *
     * @param visible 위젯 설정값
     * @param position 위젯 시작 위치
     */
    public void setNaverCafeWidgetStartPosition(boolean visible, int position) {
        try {
            Glink.setWidgetStartPosition(PangApplication.getApplication(), visible, position);
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 네이버 카페 창을 감춘다.
     *
     * @param activity 현재 활성화 된 activity
     */
    public void hideNaverCafe(Activity activity) {
        if (coreState == null || initState != 2) {
            Log.e("PangSdk", "init not completed");
            return;
        }

        try {
            Glink.stop(activity);
            Glink.stopWidget(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 마켓 상점으로 이동
     *
     * @param activity 현재 활성화 된 activity
     */
    public static void goStore(Activity activity) {
        AppData appData = AppData.LazyHolder.INSTANCE;
        String productId = null;
        if (appData != null && appData.gameInfo != null) {
            productId = appData.gameInfo.getOnestoreAppId();
        }
        String packageName = activity.getPackageName();
        int storeCode = BillingUtils.getStoreCode(packageName);
        String storeApp = null;
        String marketUrl;
        String gamePageUrl;
        switch (storeCode) {
            case 1:
                // For Google Play, the market URI is pinned to the Play Store app. If it fails to
                // start, the web page opens instead.
                storeApp = "com.android.vending";
                marketUrl = "market://details?id=" + packageName;
                gamePageUrl = "https://play.google.com/store/apps/details?id=" + packageName;
                break;
            case 2:
                // ONE store needs the product ID from gameInfo, so before init goStore does
                // nothing.
                if (productId == null) {
                    return;
                }
                marketUrl = "onestore://common/product/" + productId;
                gamePageUrl = "https://www.onestore.co.kr/userpoc/game/view?pid=" + productId;
                break;
            // For any other store code, goStore does nothing.
            default:
                return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
            if (storeApp != null) {
                intent.setPackage("com.android.vending");
            }
            activity.startActivity(intent);
        }
        catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(gamePageUrl)));
        }
    }

    /**
     * 디바이스 설정창을 불러 온다.
     *
     * @param activity 현재 활성화 된 activity
     */
    public static void goAppSettings(Activity activity) {
        AppSettingsNavigator.openAppSettings(activity);
    }

    public static boolean onBackPressed(Activity activity) {
        return FragmentHelper.onBackPressed(activity);
    }

    public static boolean dispatchKeyEvent(Activity activity, KeyEvent ev, boolean isActivityFinishing) {
        return FragmentHelper.dispatchKeyEvent(activity, ev, isActivityFinishing);
    }

    @Deprecated
    public static void setAppFinishOnBackPressed(Activity activity, boolean value) {
        FinishDialogHost host = FinishDialogHost.findHost(activity);
        // This does nothing when the activity has no finish dialog host.
        if (host != null) {
            host.setFinishable(value);
        }
    }

    /**
     * Google Play 리뷰 창을 표시한다.
     * @param activity 화면 출력에 필요한 Activity
     */
    public void showGameRatingGoogle(Activity activity) {
        ReviewManager manager =
                ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Log.i("PangSdk", "### Google Review Flow start");
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            Log.i("PangSdk", "### Google Review Flow complete: " + task.isSuccessful());
                        }
                    });
                } else {
                    // There was some problem
                    Log.e("PangSdk", "### Google Review Flow failed");
                }
            }
        });
    }

    /**
     * Google Play 릴리즈 앱이면 {@link #showGameRatingGoogle(Activity)}를 호출하고,
     * 그 외에는 스토어 이동을 안내하는 평가 dialog를 표시한다.
     * @param activity 화면 출력에 필요한 Activity
     */
    public void showGameRatingDialog(Activity activity) {
        // The in-app review is used only for Play Store release builds. Other builds show the
        // rating dialog, whose positive button calls goStore.
        if (BillingUtils.getStoreCode(PangApplication.getPangAppId()) == 1
                && PangApplication.isReleaseMode()) {
            showGameRatingGoogle(activity);
        } else {
            DialogBuilder builder = new DialogBuilder();
            builder.layoutRes = R.layout.dialog_rating;
            builder.clickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    goStore(activity);
                }
            };
            activity.runOnUiThread(new ShowFragmentTask(builder, activity, null, builder.getTagName()));
        }
    }

    /**
     * 게임을 종료하기 위한 종료 확인 dialog를 출력한다.
     *
     * @param activity 화면 출력에 필요한 Activity
     * @param finishListener dialog에서 종료 확인 버튼 선택 시 {@link OnGameFinishDialogListener}의
     *                      {@link OnGameFinishDialogListener#onFinish()}을 호출한다.
     */
    public void showGameFinishDialog(Activity activity, OnGameFinishDialogListener finishListener) {
        BillingUtils.showFinishConfirmDialog(activity, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Returning true from onFinish keeps the game running. A null listener always
                // leads to gameFinish.
                if (finishListener != null && finishListener.onFinish()) {
                    return;
                }
                gameFinish(activity);
            }
        });
    }

}
