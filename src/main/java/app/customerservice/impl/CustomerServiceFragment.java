/*
 * Shows the customer service menu and acts on its buttons. The layout comes from the host theme.
 * Each click picks the CsManagerImpl page addresses for the current language (ko, then zh_TW, else
 * English) and then either opens notices, QnA or terms through the CsManager instance, asks for
 * confirmation with a DialogBuilder before logout or account withdrawal, or opens the Naver cafe.
 */
package app.customerservice.impl;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.customerservice.dialog.DialogBuilder;
import app.fragment.BaseLoginFragment;

import com.dranoto.sdk.LanguageUtil;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.customer_service.CsManager;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.Withdraw;
import com.dranoto.sdk.util.DranoToSdkCommon;

public class CustomerServiceFragment extends BaseLoginFragment implements View.OnClickListener {
    public static final int NO_ACTION = 0;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TypedValue typedValue = new TypedValue();
        // The theme must define layout_cs, and the layout it names must contain all six buttons
        // looked up below, or those lookups fail.
        inflater.getContext().getTheme().resolveAttribute(R.attr.layout_cs, typedValue, true);
        final View view = inflater.inflate(typedValue.resourceId, container, false);

        view.findViewById(R.id.btnNotices).setOnClickListener(this);
        view.findViewById(R.id.btnQna).setOnClickListener(this);
        view.findViewById(R.id.btnTerms).setOnClickListener(this);
        view.findViewById(R.id.btnLogout).setOnClickListener(this);
        view.findViewById(R.id.btnWithdraw).setOnClickListener(this);
        view.findViewById(R.id.btnClose).setOnClickListener(this);

        final View btnNaverCafe = view.findViewById(R.id.btnNaverCafe);

        // gameInfo is read without a null check, and startCustomerServiceActivity shows this
        // fragment only when it is set. The cafe button is shown and wired only when a cafe id
        // other than 0 is configured.
        if (DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo.getNaver() != null
                && DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo.getNaver().getCafeId() != 0) {
            btnNaverCafe.setVisibility(View.VISIBLE);
            btnNaverCafe.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();

        // Chosen again on every click, so a language change applies from the next tap.
        final String notice, qna, rule;

        if (LanguageUtil.isCurrentLanguage("ko")) {
            notice = CsManagerImpl.NOTICE_URL_KO;
            qna = CsManagerImpl.QNA_URL_KO;
            rule = CsManagerImpl.RULE_URL_KO;
        } else if (LanguageUtil.isCurrentLanguage("zh_TW")) {
            notice = CsManagerImpl.NOTICE_URL_TW;
            qna = CsManagerImpl.QNA_URL_TW;
            rule = CsManagerImpl.RULE_URL_TW;
        } else {
            notice = CsManagerImpl.NOTICE_URL_EN;
            qna = CsManagerImpl.QNA_URL_EN;
            rule = CsManagerImpl.RULE_URL_EN;
        }

        if (vid == R.id.btnClose) {
            dismissFragment();
        } else if (vid == R.id.btnNotices) {
            CsManager.getInstance().openCustomerServiceWithTitle(getActivity(), notice, false);
        } else if (vid == R.id.btnQna) {
            // Only QnA sends the account id.
            CsManager.getInstance().openCustomerServiceWithTitle(getActivity(), qna, true);
        } else if (vid == R.id.btnTerms) {
            CsManager.getInstance().openCustomerServiceWithTitle(getActivity(), rule, false);
        } else if (vid == R.id.btnLogout) {
            final DialogBuilder builder = new DialogBuilder().setMessage(R.string.dialog_logout_ask_msg)
                    .setPositiveButton(R.string.logout);
            builder.negativeRes = android.R.string.cancel;
            builder.clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button logs out. A cancel reports which as 0 and the
                    // negative button reports -2, so both leave the user logged in. This menu is
                    // dismissed before the logout.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dismissFragment();
                        LoginManager.getInstance().logout(getActivity());
                    }
                }
            };
            builder.show(getActivity());
        } else if (vid == R.id.btnWithdraw) {
            final DialogBuilder builder = new DialogBuilder().setTitle(R.string.withdraw_account)
                    .setMessage(R.string.dialog_withdraw_ask_msg)
                    .setPositiveButton(R.string.withdraw_account);
            builder.negativeRes = android.R.string.cancel;
            // With cancelable false, an outside touch does not close this confirmation; only its
            // buttons do.
            builder.cancelable = false;
            builder.clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Logout follows only a response with success set. A false flag or an
                        // error leaves the menu open and the account as it was.
                        new Withdraw(false).send(new Request.OnRequestListener() {
                            @Override
                            public void onSuccess(Request request) {
                                if (((Withdraw) request).success) {
                                    dismissFragment();
                                    LoginManager.getInstance().logout(getActivity());
                                }
                            }

                            @Override
                            public void onError(Request request) {

                            }
                        });
                    }
                }
            };
            builder.show(getActivity());
        } else if (vid == R.id.btnNaverCafe) {
            // The cast requires the CsManager instance to be a CsManagerImpl. The activity used is
            // the one given to startCustomerServiceActivity, not this fragment's own. If it was
            // never stored or has been collected, the click does nothing and the menu stays open.
            final CsManagerImpl instance = (CsManagerImpl) CsManager.getInstance();
            final Activity activity = instance.activityRef != null ? instance.activityRef.get() : null;

            if (activity == null) {
                return;
            }

            dismissFragment();
            // Hide is called before show, both for the same activity.
            PangSdk.getInstance().hideNaverCafe(activity);
            PangSdk.getInstance().showNaverCafe(activity);
        }
    }
}
