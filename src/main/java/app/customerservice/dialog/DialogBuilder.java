/*
 * Builds and shows a simple dialog as a login fragment. Callers set text through the chained
 * setters or the public fields, and createView puts custom content, a given layout or the default
 * message layout into a frame, then fills whichever text views exist. Button taps, close requests
 * and outside touches on a cancelable dialog dismiss the fragment first and then report to
 * clickListener, while the show and dismiss listeners follow resume and view destruction.
 */
package app.customerservice.dialog;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.fragment.BaseLoginFragment;

import com.dranoto.sdk.R;

import java.util.UUID;

public class DialogBuilder extends BaseLoginFragment implements DialogInterface, View.OnClickListener {
    /**
     * A new random value for each instance, so two dialogs shown at once never share a fragment
     * tag.
     */
    public final String tag = UUID.randomUUID().toString();

    public String title, message;
    public int titleRes, messageRes;

    public int layoutRes;
    public boolean cancelable;

    public String positiveText, negativeText;
    public int positiveRes, negativeRes;
    public View customView;
    public OnClickListener clickListener;
    public OnDismissListener dismissListener;
    public OnShowListener showListener;

    /**
     * Each setter pair keeps one form at a time: a resource clears the string, and a string resets
     * the resource to 0, which bindText and bindButton treat as unset.
     */
    public DialogBuilder setTitle(int res) {
        title = null;
        titleRes = res;
        return this;
    }

    public DialogBuilder setTitle(String title) {
        this.title = title;
        titleRes = 0;
        return this;
    }

    public DialogBuilder setMessage(int res) {
        message = null;
        messageRes = res;
        return this;
    }

    public DialogBuilder setMessage(String message) {
        this.message = message;
        messageRes = 0;
        return this;
    }

    public DialogBuilder setPositiveButton(int res) {
        positiveText = null;
        positiveRes = res;
        return this;
    }

    public DialogBuilder setPositiveButton(String text) {
        positiveText = text;
        positiveRes = 0;
        return this;
    }

    public DialogBuilder setNegativeButton(String text) {
        negativeText = text;
        negativeRes = 0;
        return this;
    }

    @Override
    public String getTagName() {
        return tag;
    }

    @Override
    public void commitSafely(FragmentTransaction transaction) {
        // Commits even after the host has saved its state, so showing or hiding does not throw
        // there, but the change can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout view = (FrameLayout) inflater.inflate(R.layout.dialog_default_layout, container, false);

        // Content precedence is customView, then layoutRes, then the default message layout, and
        // whichever view is inflated is kept in customView.
        if (customView != null) {
            view.addView(customView);
        } else if (layoutRes != 0) {
            view.addView(customView = inflater.inflate(layoutRes, view, false));
        } else {
            view.addView(customView = inflater.inflate(R.layout.dialog_msg, view, false));

            // Only the default message layout gets an automatic button: with no label set at all,
            // the positive button shows the platform OK text.
            if (negativeText == null && positiveText == null && negativeRes == 0 && positiveRes == 0) {
                positiveRes = android.R.string.ok;
            }
        }

        bindText(view, R.id.title, title, titleRes);
        bindText(view, R.id.message, message, messageRes);

        bindButton(view, R.id.buttonPositive, positiveText, positiveRes);
        bindButton(view, R.id.buttonNegative, negativeText, negativeRes);

        // With no label, the neutral button only gets the click listener, and its visibility stays
        // as the layout defines it.
        bindButton(view, R.id.buttonNeutral, null, 0);

        return view;
    }

    public final void bindText(View parent, int vid, String text, int res) {
        // A view with neither text nor resource is left untouched; otherwise the string wins over
        // the resource. A missing view id is skipped.
        if (text == null && res == 0) {
            return;
        }

        final TextView textView = (TextView) parent.findViewById(vid);
        if (textView != null) {
            if (text != null) {
                textView.setText(text);
            } else {
                textView.setText(res);
            }

            textView.setVisibility(View.VISIBLE);
        }
    }

    public final void bindButton(View parent, int vid, String text, int res) {
        final TextView textView = (TextView) parent.findViewById(vid);
        if (textView == null) {
            return;
        }

        textView.setOnClickListener(this);

        if (text != null || res != 0) {
            if (text != null) {
                textView.setText(text);
            } else {
                textView.setText(res);
            }

            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean close() {
        cancel();
        return true;
    }

    @Override
    public void cancel() {
        dismissFragment();

        if (clickListener == null) {
            return;
        }

        // Reports which as 0, which is none of BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
        // (-1, -2, -3), so listeners that test for a button ignore a cancel.
        clickListener.onClick(this, 0);
    }

    @Override
    public void dismiss() {
        dismissFragment();
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();

        // Dismisses before the listener runs, for any view; an id other than the three buttons
        // dismisses without a callback.
        dismissFragment();

        if (clickListener == null) {
            return;
        }

        int which;

        if (R.id.buttonPositive == vid) {
            which = BUTTON_POSITIVE;
        } else if (R.id.buttonNeutral == vid) {
            which = BUTTON_NEUTRAL;
        } else if (R.id.buttonNegative == vid) {
            which = BUTTON_NEGATIVE;
        } else {
            return;
        }

        clickListener.onClick(this, which);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (showListener != null) {
            // Runs on every resume, so it can fire more than once for one dialog.
            showListener.onShow(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touch is consumed whether or not the dialog cancels; cancelable stays false unless a
        // caller sets it.
        if (cancelable) {
            cancel();
        }

        return true;
    }
}
