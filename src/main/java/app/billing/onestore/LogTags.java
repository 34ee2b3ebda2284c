/*
 * Holds the shared log tag and service package name, and decides whether ONE store billing can be
 * used. getInstallStatus first looks up the package, then checks that the package resolves the
 * purchase service by action and component. isAvailable reduces that result to yes or no.
 */
package app.billing.onestore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Log tag of the ONE store billing classes, and the state of the ONE store service app on this
 * device, read from the package manager.
 */
public class LogTags {
    public static final String TAG = "OneStoreActivity";

    public static final String SERVICE_PACKAGE = "com.skt.skaf.OA00018282";

    public enum InstallStatus {
        INSTALLED,
        NEED_UPDATE,
        NOT_INSTALLED
    }

    /**
     * NOT_INSTALLED without the service package, NEED_UPDATE when the package is there but does
     * not offer the in-app purchase service, INSTALLED otherwise.
     */
    public static InstallStatus getInstallStatus(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 asks for no extra package info; only whether the lookup throws matters.
            packageManager.getPackageInfo(SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return InstallStatus.NOT_INSTALLED;
        }
        Intent intent = new Intent("com.onestore.extern.iap.InAppBillingService.ACTION");
        intent.setComponent(new ComponentName(SERVICE_PACKAGE, "com.onestore.extern.iap.InAppPurchaseService"));
        // resolveService returns null when no service matches both the action and the explicit
        // component, and that case is read as a package needing an update.
        if (packageManager.resolveService(intent, 0) == null) {
            return InstallStatus.NEED_UPDATE;
        }
        return InstallStatus.INSTALLED;
    }

    public static boolean isAvailable(Context context) {
        return getInstallStatus(context) == InstallStatus.INSTALLED;
    }
}
