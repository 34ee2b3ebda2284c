/*
 * A LinearLayout that animates as a whole when pressed. initBounce builds a PressAnimation from
 * the bounceGravity attribute. setPressed plays its showAnim on press and its hideAnim on release,
 * so the animation covers every child inside the layout.
 */
package com.dranoto.sdk.view;

import app.support.PressAnimation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dranoto.sdk.R;

public class BounceLinearLayout extends LinearLayout {

    public PressAnimation animations;

    public BounceLinearLayout(Context context) {
        super(context);
        initBounce(null);
    }

    public BounceLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBounce(attrs);
    }

    public BounceLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBounce(attrs);
    }

    /**
     * Runs in every constructor after super, which gives setPressed a non-null animations field to
     * read.
     */
    public final void initBounce(AttributeSet attrs) {
        setTextAlignment(TEXT_ALIGNMENT_CENTER);

        // Used when no bounceGravity attribute is given.
        int bounceGravity = Gravity.CENTER;
        if (attrs != null) {
            // Skipped for code-built layouts, which keep the CENTER gravity; recycle releases the
            // TypedArray after the single read.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BounceLinearLayout);
            bounceGravity = a.getInt(R.styleable.BounceLinearLayout_bounceGravity, bounceGravity);
            a.recycle();
        }

        animations = new PressAnimation(bounceGravity);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        startAnimation(pressed ? animations.showAnim : animations.hideAnim);
    }
}
