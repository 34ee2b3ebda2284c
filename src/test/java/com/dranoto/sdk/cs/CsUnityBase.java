/*
 * Static helpers for the customer service, dialog and Unity tests: they build a game Activity with
 * Robolectric, find the SDK screen on top of its fragment back stack, read and click views inside
 * that screen, and drive SDK init, terms and Google sign-in. Every view lookup goes through top,
 * so text and click act on whichever screen is topmost when they are called, and they throw if
 * there is none.
 */
package com.dranoto.sdk.cs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.widget.TextView;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestBase;
import com.dranoto.sdk.login.LoginManager;


import org.robolectric.Robolectric;

/**
 * Helpers of the customer service, dialog and Unity tests: a game's Activity, its SDK screens,
 * init and login against the stand-in.
 */
public abstract class CsUnityBase extends SdkTestBase {
    static Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The SDK screen on top of the activity's back stack, or null. */
    static Fragment top(Activity activity) {
        // Idles first so that back-stack entries from transactions committed just before the call
        // are counted.
        idleUntil(() -> true);
        FragmentManager fm = activity.getFragmentManager();
        int n = fm.getBackStackEntryCount();
        // The name of the last back-stack entry is used as the fragment tag, so a screen added
        // under a different tag, or without addToBackStack, is reported as null.
        Fragment f = n == 0 ? null : fm.findFragmentByTag(fm.getBackStackEntryAt(n - 1).getName());
        // A fragment whose view does not exist yet counts as no screen, so callers that poll for a
        // non-null top wait until the view can be searched.
        return f == null || f.getView() == null ? null : f;
    }

    static String text(Activity activity, int id) {
        return ((TextView) top(activity).getView().findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        top(activity).getView().findViewById(id).performClick();
        idleUntil(() -> true);
    }

    /** PangSdk.initData, and the player agrees to the terms. */
    static void init(Activity activity) {
        // An array lets the anonymous listener set the flag; onError throws, so any init error
        // fails the calling test.
        boolean[] done = {false};
        PangSdk.getInstance().initData(activity, new PangSdk.PangSdkInitializeListener() {
            @Override
            public void onCompleted() {
                done[0] = true;
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        // The terms screen appears during init, so it is agreed before waiting for onCompleted.
        agreeTerms(activity);
        idleUntil(() -> done[0]);
    }

    static void agreeTerms(Activity activity) {
        idleUntil(() -> top(activity) != null);
        // All terms are ticked before confirming; each click idles, so btnConfirm is pressed on
        // the updated screen.
        click(activity, R.id.btnAll);
        click(activity, R.id.btnConfirm);
    }

    /** The player signs in with a new Google account on the login screen on top. */
    static void signInWithGoogle(Activity activity) {
        // The screen is taken before the click because its result is delivered to this same
        // fragment.
        Fragment screen = top(activity);
        click(activity, R.id.loginGoogle);
        // A nanoTime-based id gives a new account on every call.
        screen.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("id", "g" + System.nanoTime()));
        idleUntil(() -> LoginManager.getInstance().isLogin() && top(activity) == null);
    }
}
