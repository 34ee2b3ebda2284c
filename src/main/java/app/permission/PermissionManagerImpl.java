/*
 * Checks each requested permission against the activity and collects the ones that are not
 * granted.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dranoto.sdk.permission.PermissionManager;

import java.util.ArrayList;

/**
 * The PermissionManager that PermissionManager.LazyHolder creates. Init and PermissionFragment use
 * it to find which permissions are still to be asked for.
 */
public class PermissionManagerImpl extends PermissionManager {

    /**
     * Returns the permissions that are not granted, or null when none is left. Below API 23 every
     * permission is granted at install, as in PermissionFragment.onResume.
     */
    @Override
    public String[] filterDeniedPermissions(Activity activity, String... permissions) {
        ArrayList<String> denied = new ArrayList<>();
        // checkSelfPermission exists only from API 23 (M), so older devices skip the loop and the
        // list stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        // Empty input or all granted gives null, not an empty array; e.g. CAMERA granted and
        // RECORD_AUDIO denied gives an array of RECORD_AUDIO alone, in input order.
        return denied.isEmpty() ? null : denied.toArray(new String[0]);
    }
}
