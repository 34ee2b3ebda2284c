/*
 * Holds process-wide static SDK state: the Application, a release flag read from resources, a
 * lazily resolved app id and the current component. setApplication must run first because the
 * other methods read the stored Application. It stores the Application and reads the flag, then
 * sets up TLS on older devices, registers activity lifecycle callbacks and initializes the
 * Facebook SDK.
 */
package com.dranoto.sdk;

import app.billing.onestore.BillingUtils;
import app.initial.ActivityTracker;
import app.support.ForegroundDetector;

import android.app.Application;
import android.content.ComponentName;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class PangApplication {

    public static Application application;
    /**
     * Volatile, so a write from one thread is seen by readers on other threads.
     */
    public static volatile ComponentName currentComponentName;
    public static String pangAppId;
    public static boolean releaseMode;


    public static boolean isReleaseMode() {
        return releaseMode;
    }

    public static Application getApplication() {
        return application;
    }

    public static ComponentName getCurrentComponentName() {
        return currentComponentName;
    }

    /**
     * Cached after the first call: the pang_app_id string resource, or the package name when that
     * resource is empty. setApplication must have run first, because the fallback dereferences
     * application.
     */
    public static String getPangAppId() {
        if (null != pangAppId) {
            return pangAppId;
        }

        pangAppId = BillingUtils.getStringResource(application, "pang_app_id");
        if (TextUtils.isEmpty(pangAppId)) {
            pangAppId = application.getPackageName();
        }
        return pangAppId;
    }

    /**
     * PangApplication 초기화 신중하게.
     *
     * @param application Pang SDK를 사용하는 application
     */
    public static void setApplication(Application application) {
        // Only the first call takes effect; later calls, even with another Application, return at
        // once, so the setup steps below run once.
        if (null != PangApplication.application) return;
        PangApplication.application = application;
        final int pangSdkReleaseModeResourceId = BillingUtils.getResourceId(PangApplication.application, "bool", "pang_sdk_release_mode");
        // A resource id of 0 means the bool pang_sdk_release_mode is not defined, so release mode
        // defaults to false.
        releaseMode = pangSdkReleaseModeResourceId != 0 && PangApplication.application.getResources().getBoolean(pangSdkReleaseModeResourceId);

        initSecureSSL();

        registerComponentCallback();
        initFacebook();
    }

    private static void initSecureSSL() {
        // Only below API 21 does this ask Google Play services to update the security provider and
        // set up a TLSv1.2 context; any failure is printed and startup continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                /*Google Play Service provider install*/
                ProviderInstaller.installIfNeeded(application);
                /*tls 1.2*/
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                sc.createSSLEngine();
            } catch (GooglePlayServicesRepairableException
                    | GooglePlayServicesNotAvailableException
                    | NoSuchAlgorithmException
                    | KeyManagementException e) {
                e.printStackTrace();
            }
        }
    }

    private static void registerComponentCallback() {
        // registered only once, shared instance
        if (ForegroundDetector.instance == null) {
            application.registerActivityLifecycleCallbacks(ForegroundDetector.instance = new ForegroundDetector());
        }
        try {
            // Any exception from registering the tracker is ignored, so Facebook setup still runs.
            application.registerActivityLifecycleCallbacks(new ActivityTracker());
        } catch (Exception e) {
        }
    }

    private static void initFacebook() {
        // Facebook is initialized only when it is not already initialized and facebook_app_id is
        // non-empty; otherwise the method only logs.
        if (!FacebookSdk.isInitialized()) {
            final String facebookAppId = BillingUtils.getStringResource(application, "facebook_app_id");
            if (TextUtils.isEmpty(facebookAppId)) {
                Log.e(TAG, "initFacebook: fail. facebook_app_id is empty!");
            } else {
                FacebookSdk.setApplicationId(facebookAppId);
                FacebookSdk.sdkInitialize(application);
            }
        } else {
            Log.i(TAG, "# Facebook already initialized.");
        }
    }

    private static final String TAG = "PangApplication";
}
