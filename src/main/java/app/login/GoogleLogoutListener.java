/*
 * Completion listener for a Google sign-out. When the task completes, whether or not it succeeded,
 * it refreshes the LoginManager session unless keepSession is set.
 */
package app.login;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dranoto.sdk.login.LoginManager;

public class GoogleLogoutListener implements OnCompleteListener<Void> {
    public final GoogleLoginHelper helper;

    public final boolean keepSession;

    public GoogleLogoutListener(GoogleLoginHelper helper, boolean keepSession) {
        this.helper = helper;
        this.keepSession = keepSession;
    }

    @Override
    public void onComplete(Task<Void> task) {
        Log.d("GoogleLoginHelper", "onComplete: logout");
        if (!keepSession) {
            LoginManager.getInstance().refreshSession();
        }
    }
}
