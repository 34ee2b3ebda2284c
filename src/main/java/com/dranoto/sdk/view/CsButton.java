/*
 * A bounce layout that inflates a themed icon-and-label button into itself and fills it from XML
 * attributes. A horizontal layout gets the light layout and background; a vertical one gets the
 * plain layout. Only the constructors that receive attributes build this content.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.theme.PangThemeProvider;

public class CsButton extends BounceLinearLayout {
    public CsButton(Context context) {
        super(context);
    }

    public CsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Returns early without attributes, which leaves the layout empty; the single-argument
     * constructor does not call this at all.
     */
    public final void initView(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        // Inflating through the SDK theme lets theme attributes in the layouts resolve against the
        // style chosen by PangThemeProvider.
        Context themedContext = new ContextThemeWrapper(context, PangThemeProvider.getThemeResId());

        if (getOrientation() == LinearLayout.HORIZONTAL) {
            this.setGravity(Gravity.CENTER_VERTICAL);
            LayoutInflater.from(themedContext).inflate(R.layout.cs_button_light, this, true);
            this.setBackgroundResource(R.drawable.button_bg_light);
        } else {
            this.setGravity(Gravity.CENTER_HORIZONTAL);
            LayoutInflater.from(themedContext).inflate(R.layout.cs_button, this, true);
        }
        // An unset icon reads as 0 and an unset text reads as null.
        TypedArray a = themedContext.obtainStyledAttributes(attrs, R.styleable.CsButton);
        int icon = a.getResourceId(R.styleable.CsButton_icon, 0);
        String text = a.getString(R.styleable.CsButton_text);
        a.recycle();

        // Both layouts must contain views with the ids icon and text, or the setters below throw
        // NullPointerException.
        ImageView iconView = findViewById(R.id.icon);
        TextView textView = findViewById(R.id.text);

        iconView.setImageResource(icon);
        textView.setText(text);
    }
}
