/*
 * A CompoundButton with no background, made clickable in every constructor so a tap reaches
 * CompoundButton's click handling, which toggles the checked state.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class PangCheckBox extends CompoundButton {

    public PangCheckBox(Context context) {
        super(context);
        initCheckBox();
    }

    public PangCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCheckBox();
    }

    public PangCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCheckBox();
    }

    public final void initCheckBox() {
        setBackground(null);

        setClickable(true);
    }
}
