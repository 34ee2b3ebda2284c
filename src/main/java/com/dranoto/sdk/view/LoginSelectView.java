/*
 * Builds a row or column of login buttons, one for each provider bit set in a mask. The
 * constructors choose the horizontal or vertical button layout from the orientation and read each
 * provider's icon from XML. setButtons then inflates one child per set bit, in the order Google,
 * Facebook, Naver, and spaces them by the divider padding. setEnabled and setOnClickListener act
 * on the children, so they reach only buttons already added.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.theme.PangThemeProvider;

public class LoginSelectView extends LinearLayout {
    public int layoutId;

    public int googleIconRes;
    public int facebookIconRes;
    public int naverIconRes;

    public LoginSelectView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public LoginSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public LoginSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        // Fixed here from the orientation in effect at construction; a later setOrientation does
        // not change which layout setButtons inflates.
        layoutId = getOrientation() == VERTICAL ? R.layout.login_button_v : R.layout.login_button_h;

        // Without attributes the three icon fields stay 0, so setImageResource later receives 0.
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoginSelectView);

        googleIconRes = a.getResourceId(R.styleable.LoginSelectView_google, R.drawable.ic_google_login);
        facebookIconRes = a.getResourceId(R.styleable.LoginSelectView_facebook, R.drawable.ic_facebook_logo);
        naverIconRes = a.getResourceId(R.styleable.LoginSelectView_naver, R.drawable.ic_naver_logo);

        a.recycle();
    }

    // loginSupport is a bit set: 1 = Google, 2 = Facebook, 4 = Naver
    public void setButtons(int loginSupport) {
        View child;
        TextView text;
        ImageView icon;
        LayoutParams lp;
        // login takes the values 1, 2 and 4, and the loop stops once it shifts to 8. For
        // loginSupport 5 only the first and third bits match, giving Google then Naver; bits above
        // 4 are ignored.
        for (int login = 1; login <= 4; login <<= 1) {
            if ((loginSupport & login) != 0) {
                // The themed wrapper makes the inflated layout resolve the SDK style chosen by
                // PangThemeProvider.
                Context context = new ContextThemeWrapper(getContext(), PangThemeProvider.getThemeResId());
                // With a null root the layout's own root params are dropped, and addView below
                // gives the child LinearLayout's default params, which the margin code then edits.
                child = LayoutInflater.from(context).inflate(layoutId, null);
                text = child.findViewById(R.id.text);
                icon = child.findViewById(R.id.icon);
                // A set bit that matches no case still adds a child, keeping the layout's own text
                // and icon and getting no id here.
                switch (login) {
                    case LoginManager.GOOGLE:
                        child.setId(R.id.loginGoogle);
                        icon.setImageResource(googleIconRes);
                        text.setText(R.string.google_login);
                        break;
                    case LoginManager.FACE_BOOK:
                        child.setId(R.id.loginFaceBook);
                        icon.setImageResource(facebookIconRes);
                        text.setText(R.string.facebook_login);
                        break;
                    case LoginManager.NAVER:
                        child.setId(R.id.loginNaver);
                        icon.setImageResource(naverIconRes);
                        text.setText(R.string.naver_login);
                        break;
                }
                this.addView(child);

                // Only children after the first get the gap, so n buttons are separated by n - 1
                // divider paddings. Children already present count too, so a repeated call gives
                // even its first new button a margin.
                if (this.getChildCount() > 1) {
                    lp = (LayoutParams) child.getLayoutParams();
                    if (this.getOrientation() == VERTICAL) {
                        lp.topMargin = getDividerPadding();
                    } else {
                        lp.leftMargin = getDividerPadding();
                    }
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int childCount = getChildCount();
        View v;
        for (int i = 0; i < childCount; i++) {
            v = getChildAt(i);
            if (v != null) {
                v.setEnabled(enabled);
            }
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // super is not called, so the layout itself gets no listener. Each child present now gets
        // l, which means this must be called after setButtons.
        int childCount = getChildCount();
        View v;
        for (int i = 0; i < childCount; i++) {
            v = getChildAt(i);
            v.setOnClickListener(l);
        }
    }
}
