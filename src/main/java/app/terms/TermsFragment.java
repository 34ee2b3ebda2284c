/*
 * Shows the consent screen for the terms of service and the privacy policy. show passes both
 * document URLs as arguments and sets the result listener, and createView needs both URLs. The
 * confirm button works only while the terms and privacy boxes are both checked. Confirming records
 * the choices and URLs in preferences and dismisses with RESULT_OK. Backing out, or losing the
 * view without both consents, raises an exit prompt: its OK keeps or brings back this screen, and
 * its finish button ends the game.
 */
package app.terms;

import app.fragment.ShowFragmentTask;
import app.customerservice.dialog.DialogBuilder;
import app.customerservice.dialog.DocumentFragment;
import app.fragment.BaseLoginFragment;
import app.billing.onestore.BillingUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.sdk.view.PangCheckBox;

public final class TermsFragment extends BaseLoginFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public View confirmButton;
    public PangCheckBox notifyCheck;
    public PangCheckBox privacyCheck;
    public PangCheckBox termsCheck;
    public String termsUrl;
    public String privacyUrl;

    /**
     * The transaction goes through runOnUiThread, which runs it at once on the UI thread or posts
     * it there from any other thread.
     */
    public static void show(Activity activity, String termsUrl, String privacyUrl, BaseLoginFragment.ResultListener resultListener) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_terms_url", termsUrl);
        bundle.putString("extra_privacy_url", privacyUrl);
        TermsFragment termsFragment = FragmentHelper.instantiate(activity, TermsFragment.class);
        termsFragment.listener = resultListener;
        activity.runOnUiThread(new ShowFragmentTask(termsFragment, activity, bundle, termsFragment.getTagName()));
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The assignments inside the condition store both URLs along the way. If the arguments or
        // either URL are missing, the finish-game dialog is shown and no view is created, which
        // leaves termsCheck null for onDestroyView.
        if (getArguments() == null || (this.termsUrl = getArguments().getString("extra_terms_url")) == null || (this.privacyUrl = getArguments().getString("extra_privacy_url")) == null) {
            BillingUtils.showFinishGameDialog(getActivity());
            return null;
        }
        View view = inflater.inflate(R.layout.frag_terms, container, false);
        this.termsCheck = (PangCheckBox) view.findViewById(R.id.checkTerms);
        this.privacyCheck = (PangCheckBox) view.findViewById(R.id.checkPrivacy);
        this.notifyCheck = (PangCheckBox) view.findViewById(R.id.checkNotifyNight);
        this.confirmButton = view.findViewById(R.id.btnConfirm);
        this.confirmButton.setEnabled(false);
        // Only the terms and privacy boxes get the checked listener; the night notification box is
        // optional and never affects the button.
        this.termsCheck.setOnCheckedChangeListener(this);
        this.privacyCheck.setOnCheckedChangeListener(this);
        this.confirmButton.setOnClickListener(this);
        view.findViewById(R.id.btnAll).setOnClickListener(this);
        view.findViewById(R.id.btnShowTerms).setOnClickListener(this);
        view.findViewById(R.id.btnShowPrivacy).setOnClickListener(this);
        return view;
    }

    /**
     * The url field is always set, but the page is loaded here only when the document fragment
     * already holds a WebView; a load failure is just logged.
     */
    public final void showDocument(String url, String title) {
        DocumentFragment documentFragment = FragmentHelper.instantiate(getActivity(), DocumentFragment.class);
        documentFragment.url = url;
        WebView webView = documentFragment.webView;
        if (webView != null) {
            try {
                webView.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        documentFragment.titleRes = 0;
        documentFragment.title = title;
        documentFragment.show(getActivity());
    }

    @Override
    public boolean close() {
        // Closing never dismisses the screen here; it always routes through the exit prompt.
        showExitDialog();
        return true;
    }

    public final void showExitDialog() {
        // Captured now because the dismiss handler can run after this fragment is detached, when
        // getActivity no longer returns the activity.
        Activity activity = getActivity();
        DialogBuilder builder = new DialogBuilder().setMessage(R.string.dialog_cancel_terms_msg).setPositiveButton(android.R.string.ok);
        builder.negativeRes = R.string.finish;
        builder.dismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // When the prompt came from close, the fragment is still added and OK leaves it on
                // screen. After onDestroyView it is not added, so the screen is shown again with
                // the same URLs and listener.
                if (!TermsFragment.this.isAdded()) {
                    TermsFragment.show(activity, TermsFragment.this.termsUrl, TermsFragment.this.privacyUrl, TermsFragment.this.listener);
                }
            }
        };
        builder.clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button is the finish button. The builder's dismiss listener is
                // cleared before the game is finished.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    builder.dismissListener = null;
                    PangSdk.getInstance().gameFinish(TermsFragment.this.getActivity());
                }
            }
        };
        builder.show(getActivity());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Example: terms checked and privacy unchecked leaves the button disabled; checking
        // privacy as well enables it.
        this.confirmButton.setEnabled(this.termsCheck.isChecked() && this.privacyCheck.isChecked());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnAll) {
            // Checks all three boxes, night notifications included, and enables confirm directly
            // rather than relying on the checked listeners.
            this.termsCheck.setChecked(true);
            this.privacyCheck.setChecked(true);
            this.notifyCheck.setChecked(true);
            this.confirmButton.setEnabled(true);
        } else if (id == R.id.btnConfirm && this.termsCheck.isChecked() && this.privacyCheck.isChecked()) {
            // The confirm branch checks both consents again, so a click while they are incomplete
            // writes nothing; each preference is written with its own apply call.
            Preferences.LazyHolder.INSTANCE.prefs.edit().putBoolean("push_receive", this.termsCheck.isChecked()).apply();
            Preferences.LazyHolder.INSTANCE.prefs.edit().putBoolean("push_receive_night", this.notifyCheck.isChecked()).apply();
            // First_Agreement defaults to true, so the event fires on the first confirm only, and
            // the stored flag stays false afterwards.
            if (Preferences.LazyHolder.INSTANCE.prefs.getBoolean("First_Agreement", true)) {
                Preferences.LazyHolder.INSTANCE.prefs.edit().putBoolean("First_Agreement", false).apply();
                PangSdk.getInstance().notifyEvent("First_Agreement", null);
            }
            Preferences.LazyHolder.INSTANCE.prefs.edit().putBoolean("agreement", true).apply();
            Preferences.LazyHolder.INSTANCE.prefs.edit().putString("terms_service_url", this.termsUrl).apply();
            Preferences.LazyHolder.INSTANCE.prefs.edit().putString("privacy_policy_url", this.privacyUrl).apply();
            // Both boxes are checked here, so when the view is torn down, onDestroyView raises no
            // exit prompt.
            dismissWithResult(Activity.RESULT_OK);
        } else if (id == R.id.btnShowTerms) {
            showDocument(this.termsUrl, this.termsCheck.getText().toString());
        } else if (id == R.id.btnShowPrivacy) {
            showDocument(this.privacyUrl, this.privacyCheck.getText().toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // If the view is torn down without both consents, the exit prompt appears. Its dismiss
        // handler then re-shows the screen because the fragment is no longer added. Without
        // addresses there was no view, and the finish-game dialog has already been shown.
        if (this.termsCheck != null && (!this.termsCheck.isChecked() || !this.privacyCheck.isChecked())) {
            showExitDialog();
        }
    }
}
