/*
 * Continues start-up after the terms screen. On an OK result with the activity still alive, it
 * shows notices if there are any and otherwise completes; a refusal leaves start-up unfinished
 * with no callback.
 */
package app.initial;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import app.fragment.BaseLoginFragment;

public class TermsResultListener implements BaseLoginFragment.ResultListener {
    public final SdkInitializer initializer;

    public TermsResultListener(SdkInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void onResult(int resultCode, Bundle args) {
        if (resultCode == Activity.RESULT_OK && initializer.getActivity() != null) {
            Log.i("PangSdkInitial", "# Accepted terms.");
            if (initializer.showNoticesIfNeeded()) {
                // notice 를 출력했다면 종료.
                return;
            }
            initializer.completeInitialization();
        }
    }
}
