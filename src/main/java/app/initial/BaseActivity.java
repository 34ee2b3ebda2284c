/*
 * Base activity type with one static helper that returns an empty Intent for the caller to fill
 * in.
 */
package app.initial;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the SDK's own activities.
 */
public class BaseActivity extends Activity {

    /**
     * Returns a new intent for starting one of the SDK's activities from the given activity. The
     * caller sets the class and the extras.
     */
    public static Intent createIntent(Activity activity) {
        return new Intent();
    }
}
