/*
 * Runnable posted to the UI thread that puts a login fragment on screen. It does nothing when
 * FinishDialogHost.findHost finds no host in the activity. A fragment that is not yet added goes
 * into the container and onto the back stack under the tag. One that is added but hidden is shown
 * again, and one already visible is left alone.
 */
package app.fragment;

import app.initial.loading.FinishDialogHost;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.dranoto.sdk.R;

public class ShowFragmentTask implements Runnable {
    public final BaseLoginFragment fragment;

    public final Activity activity;

    public final Bundle bundle;

    public final String tag;

    public ShowFragmentTask(BaseLoginFragment fragment, Activity activity, Bundle bundle, String tag) {
        this.fragment = fragment;
        this.activity = activity;
        this.bundle = bundle;
        this.tag = tag;
    }

    @Override
    public void run() {
        if (FinishDialogHost.findHost(activity) == null) {
            return;
        }

        try {
            // setArguments can throw on a fragment that is already active; the exception is
            // printed and showing continues with the earlier arguments.
            fragment.setArguments(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            FragmentTransaction fragmentTransaction =
                activity.getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.animator.dim_animator, 0);
            if (!fragment.isAdded()) {
                // Adding to the back stack lets dismissFragment remove the screen with
                // popBackStack.
                fragment.commitSafely(
                    fragmentTransaction
                        .add(R.id.pang_fragment_container, fragment, tag)
                        .addToBackStack(tag));
            } else {
                if (fragment.isHidden()) {
                    fragment.commitSafely(
                        fragmentTransaction
                            .show(fragment));
                }
            }
        }
    }
}
