/*
 * Base for full-screen login screens placed in the activity's fragment container. show() posts a
 * ShowFragmentTask to the UI thread. onAttach wraps the host context with the SDK locale, and
 * onCreateView builds a themed inflater from it before calling the subclass's createView.
 * Dismissal sets finished and pops the back stack only while resumed; otherwise onResume pops it
 * later. dismissWithResult and close report a result code to listener after dismissing. The root
 * view consumes all touches so they never reach views underneath.
 */
package app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.theme.PangThemeProvider;

import java.lang.ref.WeakReference;
import java.util.Locale;

public abstract class BaseLoginFragment extends Fragment implements View.OnTouchListener {
    public interface ResultListener {
        void onResult(int result, Bundle resultData);
    }

    /**
     * tag to use with FragmentManager
     */
    public String getTagName() {
        // Uses the runtime class name, so every instance of the same subclass shares one tag.
        return getClass().getName();
    }

    /**
     * Receives the code passed to dismissWithResult; nothing is reported when it is null.
     */
    public ResultListener listener;

    /**
     * Once true, dismissFragment does nothing more, and the next onResume pops the back stack.
     */
    public boolean finished;

    /**
     * Built on the first onCreateView and reused if the view is recreated, so the theme is
     * resolved once per fragment instance.
     */
    public LayoutInflater inflater;

    public void show(final Activity activity) {
        final String name = getTagName();
        activity.runOnUiThread(new ShowFragmentTask(this, activity, null, name));
    }

    public void show(final Activity activity, final Bundle bundle) {
        final String name = getClass().getName();
        activity.runOnUiThread(new ShowFragmentTask(this, activity, bundle, name));
    }

    /**
     * Commits even once the activity state is saved, where commit() would throw (and a second
     * commit of the same transaction always throws); a failure drops the transaction silently.
     */
    public void commitSafely(FragmentTransaction transaction) {
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception ignore) {
        }
    }

    /**
     * Treated as a cancellation. It always returns true and locks on the fragment while dismissing
     * and notifying.
     */
    public synchronized boolean close() {
        dismissWithResult(Activity.RESULT_CANCELED);
        return true;
    }

    /**
     * Weak reference to the locale-adjusted context; getHostContext falls back to getActivity()
     * when it is unset or has been collected.
     */
    public WeakReference<Context> contextRef;

    public Context getHostContext() {
        return (contextRef != null && contextRef.get() != null) ? contextRef.get() : getActivity();
    }

    public void dismiss() {
        dismissFragment();
    }

    public void dismissFragment() {
        // Skips a second dismissal and a fragment the manager is already removing.
        if (!finished) {
            if (!isRemoving()) {
                finished = true;
                // Popping is only done while resumed; otherwise finished stays set and onResume
                // performs the pop.
                if (isResumed()) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }

    public void dismissWithResult(int resultCode) {
        dismiss();
        if (listener != null)
            listener.onResult(resultCode, null);

    }

    public final Context applyLocale(Context context) {
        Locale locale = PangSdk.getInstance().getLocale();
        // On API 24 and later, a new context carrying the SDK locale is returned and the activity
        // is left untouched. On older versions the shared Resources configuration is changed in
        // place and the same context comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration configuration = context.getResources().getConfiguration();
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        } else {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            return context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The locale-wrapped context is stored before super runs, so getHostContext already
        // returns it for the rest of the lifecycle.
        contextRef = new WeakReference<>(applyLocale(activity));
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        contextRef = new WeakReference<>(applyLocale(context));
        super.onAttach(context);
    }

    @Override
    public final View onCreateView(
        LayoutInflater realInflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater ignores the framework's inflater and uses the host context with the theme
        // from PangThemeProvider, so subclass layouts resolve theme attributes against it.
        if (inflater == null) {
            inflater = LayoutInflater.from(
                new ContextThemeWrapper(getHostContext(), PangThemeProvider.getThemeResId())
            );
        }
        return createView(inflater, container, savedInstanceState);
    }

    public abstract View createView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onResume() {
        super.onResume();
        // Completes a dismissal that was requested while the fragment was not resumed.
        if (finished) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes every touch on the root view.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnTouchListener(this);
        // Every subclass's root view gets the same id, R.id.pang_fragment_root.
        view.setId(R.id.pang_fragment_root);
    }
}
