/*
 * Draws a round close button: a filled circle with an X of two strokes, painted on top of what
 * PangBounceButton draws, whose press bounce and click filtering it inherits. onLayout stores the
 * center and radius in view-local coordinates. initView reads colors and sizes from XML, and draw
 * uses both.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.dranoto.sdk.R;

public class CircleCloseButton extends PangBounceButton {
    public Paint backgroundPaint;
    public Paint markPaint;

    public float centerX;
    public float centerY;

    public float radius;
    public float markPadding;

    public CircleCloseButton(Context context) {
        super(context);
        initView(context, null);
    }

    public CircleCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CircleCloseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * obtainStyledAttributes accepts null attrs, so code-built buttons get the defaults: a black
     * mark 1.0 pixel wide, no padding, and a transparent background.
     */
    public final void initView(Context context, AttributeSet attrs) {
        backgroundPaint = new Paint();

        markPaint = new Paint();
        markPaint.setStyle(Paint.Style.STROKE);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleCloseButton);

        float markWidth = a.getDimension(R.styleable.CircleCloseButton_markWidth, 1.0f);
        markPadding = a.getDimensionPixelOffset(R.styleable.CircleCloseButton_markPadding, 0);

        int markcolor = a.getColor(R.styleable.CircleCloseButton_markColor, Color.BLACK);
        int bgColor = a.getColor(R.styleable.CircleCloseButton_backgroundColor, Color.TRANSPARENT);
        a.recycle();

        backgroundPaint.setColor(bgColor);
        markPaint.setColor(markcolor);
        markPaint.setStrokeWidth(markWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // centerX, centerY and radius stay 0 until the first onLayout.
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);

        // Each stroke runs between opposite corners of the circle's bounding square, inset by
        // markPadding on both axes. With center (20, 15), radius 15 and padding 4, this one goes
        // from (9, 4) to (31, 26).
        canvas.drawLine(centerX - radius + markPadding, centerY - radius + markPadding, centerX + radius - markPadding, centerY + radius - markPadding, markPaint);
        canvas.drawLine(centerX + radius - markPadding, centerY - radius + markPadding, centerX - radius + markPadding, centerY + radius - markPadding, markPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Half the width and half the height give the center relative to the view's own origin,
        // which is the space the Canvas in draw uses.
        centerX = (right - left) / 2.0f;
        centerY = (bottom - top) / 2.0f;

        // The smaller half keeps the circle inside the view; a 40 by 30 view gets radius 15.
        radius = Math.min(centerX, centerY);
    }
}
