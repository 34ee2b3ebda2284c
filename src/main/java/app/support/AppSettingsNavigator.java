/*
 * Two static helpers over the package manager: one starts the system's details screen for this
 * package, the other hashes the app's signing certificate.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Opens the app's page in the device settings, and reads the app's signing key hash.
 */
@SuppressWarnings("deprecation")
public class AppSettingsNavigator {

    public static void openAppSettings(Activity activity) {
        // The data URI has the form "package:" followed by the package name, which selects this
        // app's page.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /**
     * @return Base64 of the SHA-1 digest of the app's signing certificate, or null when it cannot
     * be read
     */
    public static String getKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // "SHA" is the standard JCA alias of SHA-1.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    // Returns on the first pass, so only the first certificate is hashed; NO_WRAP
                    // leaves no trailing line break.
                    return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // Both failures are printed and end in null, as does a null signature array.
            e.printStackTrace();
        }
        return null;
    }
}
