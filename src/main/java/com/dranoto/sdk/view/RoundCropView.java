/*
 * Draws a mask color into the four corners of the view, outside quarter circles of a given radius.
 * A 2r by 2r bitmap is filled with the colorFilter color and has a transparent circle of radius r
 * cleared out of it. That bitmap is split into quarters, and one quarter is drawn into each
 * corner. The bitmap is built after the attributes are read, recycled on detach, and rebuilt on
 * the next attach.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dranoto.sdk.R;

public final class RoundCropView extends View {
    public Bitmap cropBitmap;
    public Paint paint = new Paint();
    public int radius;
    public Rect srcRect;
    public Rect dstRect;

    public RoundCropView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RoundCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RoundCropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    // Builds a mask filled with the filter color and a transparent circle cut out of it
    public final void createCircleBitmap() {
        // A live bitmap is reused; a recycled one, as left by onDetachedFromWindow, is rebuilt.
        if (cropBitmap != null && !cropBitmap.isRecycled()) return;

        // Without a positive radius there is no mask: createBitmap throws IllegalArgumentException
        // for a zero size.
        if (radius <= 0) return;
        // ARGB_8888 keeps an alpha channel, which the cleared circle needs in order to stay
        // transparent.
        cropBitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);

        Canvas temp = new Canvas(cropBitmap);

        temp.drawColor(paint.getColor());
        // CLEAR writes transparent pixels wherever the circle is drawn. The mode stays set on
        // paint, which onDraw never passes to the view's canvas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        temp.drawCircle(radius, radius, radius, paint);
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        // Without attributes, radius stays 0 and the rects stay null, so no bitmap is made and
        // onDraw returns at its null check.
        if (attrs == null) return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundCropView);
        int colorFilter = a.getColor(R.styleable.RoundCropView_colorFilter, Color.TRANSPARENT);
        radius = a.getDimensionPixelOffset(R.styleable.RoundCropView_radius, 0);
        a.recycle();

        paint.setColor(colorFilter);
        srcRect = new Rect(0, 0, radius, radius);
        dstRect = new Rect(0, 0, radius, radius);

        createCircleBitmap();
    }

    @Override
    public void onAttachedToWindow() {
        createCircleBitmap();
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (cropBitmap != null && !cropBitmap.isRecycled()) {
            cropBitmap.recycle();
        }
        super.onDetachedFromWindow();
    }

    // Draws one quarter of the mask into each corner of the view
    @Override
    public void onDraw(Canvas canvas) {
        if (cropBitmap == null) return;

        canvas.drawBitmap(cropBitmap, srcRect, dstRect, null);

        srcRect.set(0, 0, radius, radius);
        dstRect.set(0, 0, radius, radius);
        canvas.drawBitmap(cropBitmap, srcRect, dstRect, null);

        // The top-right quarter of the mask goes to the top-right corner. With radius 10 on a 100
        // by 60 view, source (10, 0, 20, 10) lands at (90, 0, 100, 10).
        srcRect.set(radius, 0, radius * 2, radius);
        dstRect.set(getWidth() - radius, 0, getWidth(), radius);
        canvas.drawBitmap(cropBitmap, srcRect, dstRect, null);

        srcRect.set(0, radius, radius, radius * 2);
        // In the same example, the bottom-left quarter lands at destination (0, 50, 10, 60).
        dstRect.set(0, getHeight() - radius, radius, getHeight());
        canvas.drawBitmap(cropBitmap, srcRect, dstRect, null);

        srcRect.set(radius, radius, radius * 2, radius * 2);
        dstRect.set(getWidth() - radius, getHeight() - radius, getWidth(), getHeight());
        canvas.drawBitmap(cropBitmap, srcRect, dstRect, null);
    }
}
