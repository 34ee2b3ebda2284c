/*
 * A Runnable that creates a PermissionFragment through FragmentHelper, attaches the result
 * listener and shows it on the activity with the stored bundle, which createView reads for its
 * permission arrays.
 */
package app.permission;

import app.fragment.BaseLoginFragment;

import android.app.Activity;
import android.os.Bundle;

import com.dranoto.sdk.fragment.FragmentHelper;

public class PermissionFragmentLauncher implements Runnable {

    public final Activity activity;

    public final BaseLoginFragment.ResultListener resultListener;

    public final Bundle arguments;

    public PermissionFragmentLauncher(PermissionManagerImpl permissionManagerImpl, Activity activity, BaseLoginFragment.ResultListener resultListener, Bundle bundle) {
        this.activity = activity;
        this.resultListener = resultListener;
        this.arguments = bundle;
    }

    @Override
    public void run() {
        BaseLoginFragment baseLoginFragment = (PermissionFragment) FragmentHelper.instantiate(this.activity, PermissionFragment.class);
        // Set before show so that the fragment's outcome reaches the caller.
        baseLoginFragment.listener = this.resultListener;
        baseLoginFragment.show(this.activity, this.arguments);
    }
}
