/*
 * A checked text view that bounces when pressed and filters rapid clicks. It registers itself as
 * its own click listener and keeps the caller's listener in clickListener, so each click first
 * passes through the 300 ms check in onClick. It also dims its text when disabled, using colors
 * captured once at construction.
 */
package com.dranoto.sdk.view;

import app.support.PressAnimation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;

import com.dranoto.sdk.R;

public class PangBounceButton extends CheckedTextView implements View.OnClickListener {
    public PressAnimation bounceAnimations;

    public OnClickListener clickListener;
    public ColorStateList normalTextColors;
    public int disabledTextColor;

    public long lastClickTime;

    public PangBounceButton(Context context) {
        super(context);
        initBounce(null);
    }

    public PangBounceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBounce(attrs);
    }

    public PangBounceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBounce(attrs);
    }

    public final void initBounce(AttributeSet attrs) {
        // Must go to super: the override below only stores the listener, so this is the one place
        // the filtering handler is installed.
        super.setOnClickListener(this);

        int bounceGravity = Gravity.CENTER;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PangBounceButton);
            bounceGravity = a.getInt(R.styleable.PangBounceButton_bounceGravity, bounceGravity);
            a.recycle();
        }

        // Captured once; any colors set later with setTextColor are replaced by these when
        // setEnabled(true) runs.
        normalTextColors = getTextColors();
        disabledTextColor = getTextColors().getDefaultColor();
        setTextAlignment(TEXT_ALIGNMENT_CENTER);
        bounceAnimations = new PressAnimation(bounceGravity);
    }

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();

        // ignore clicks within 300 ms of the previous one
        if (now - lastClickTime < 300) return;
        // lastClickTime starts at 0, so the first click always passes. Only accepted clicks update
        // it, so taps 200 ms apart let every other one through.
        lastClickTime = now;

        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setTextColor(normalTextColors);
        } else {
            // XOR flips the low seven bits of the alpha byte, so opaque 0xFF000000 becomes
            // 0x80000000, about half transparent.
            setTextColor(disabledTextColor ^ 0x7F000000);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        startAnimation(pressed ? bounceAnimations.showAnim : bounceAnimations.hideAnim);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }
}
