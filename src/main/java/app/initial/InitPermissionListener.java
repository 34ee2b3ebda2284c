/*
 * Continues start-up after the permission screen. Only an OK result starts the country-code
 * request; any other result leaves start-up stopped with no callback.
 */
package app.initial;

import android.app.Activity;
import android.os.Bundle;

import app.fragment.BaseLoginFragment;

public class InitPermissionListener implements BaseLoginFragment.ResultListener {
    public final SdkInitializer initializer;

    public InitPermissionListener(SdkInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void onResult(int resultCode, Bundle args) {
        // SDK Permission Check Result
        if (resultCode == Activity.RESULT_OK) {
            initializer.requestCountryCode();
        }
    }
}
