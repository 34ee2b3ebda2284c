/*
 * Builds and finds a per-activity overlay that holds the SDK's fragment container and one reusable
 * progress bar. findHost recognises an existing overlay by the container's id, showLoading moves
 * the bar to a chosen layer, and hide removes it and sets blocked, which FinishDialogRunnable
 * checks before showing.
 */
package app.initial.loading;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dranoto.sdk.R;

/**
 * The SDK's screen host: a layer over the activity's content holding the container that every SDK
 * fragment is added to, and the loading indicator. The layer itself takes no touches, so the game
 * stays usable while no SDK screen is shown.
 */
public class FinishDialogHost extends FrameLayout {
    /**
     * Set by hide, so a loading that was posted before it does not show afterwards.
     */
    public boolean blocked;

    public boolean finishable;

    /**
     * Created once and never replaced; it counts as shown exactly while this host is its parent.
     */
    public final ProgressBar loading;

    public FinishDialogHost(Context context) {
        super(context);
        FrameLayout container = new FrameLayout(context);
        container.setId(R.id.pang_fragment_container);
        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loading = new ProgressBar(context);
    }

    /**
     * Returns the activity's host, adding one over its content when it has none yet. Null only for
     * a null activity. Must run on the UI thread.
     */
    public static FinishDialogHost findHost(Activity activity) {
        if (activity == null) {
            return null;
        }
        // The container's id marks an existing host; its parent is the host that the constructor
        // attached it to.
        View container = activity.findViewById(R.id.pang_fragment_container);
        if (container != null) {
            return (FinishDialogHost) container.getParent();
        }
        FinishDialogHost host = new FinishDialogHost(activity);
        activity.addContentView(host, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return host;
    }

    /**
     * Shows the loading at the given child index: 0 under the SDK screens, -1 above them.
     */
    public void showLoading(int index) {
        // Removing first lets the bar move between layers, since adding a view that still has a
        // parent would throw.
        removeView(loading);
        addView(loading, index, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void hide() {
        blocked = true;
        removeView(loading);
    }

    public void setFinishable(boolean finishable) {
        this.finishable = finishable;
    }
}
