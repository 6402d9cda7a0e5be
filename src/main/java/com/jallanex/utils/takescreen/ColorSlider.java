/*
 * Draws a horizontal bar of eight colour stops and turns a touch position into the colour at that
 * spot, blending linearly between stops as the bar's gradient does. onTouchEvent stores the
 * clamped x as the marker position, computes the colour with colorAt and passes it to the
 * listener. onDraw paints the bar and a gray marker at that x.
 */
package com.jallanex.utils.takescreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The text colour bar: white, the hues, then black, left to right. A touch picks the colour under
 * the finger and tells the listener.
 */
public class ColorSlider extends View {

    public interface ColorChangeListener {
        void onColorChanged(int color);
    }

    /**
     * The stops are evenly spaced, so each gap between two stops covers one seventh of the width.
     */
    private static final int[] COLORS = {0xFFFFFFFF, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
            0xFF0000FF, 0xFFFF00FF, 0xFF000000};

    private final Paint barPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorChangeListener listener;
    private int color = Color.WHITE;
    /**
     * Only touches move the marker; setColorChangeListener changes the stored colour but not this
     * position.
     */
    private float markerX = 0;

    public ColorSlider(Context context) {
        this(context, null);
    }

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4);
        markerPaint.setColor(Color.GRAY);
    }

    /** The initial colour is the one selected until the first touch. */
    public void setColorChangeListener(ColorChangeListener listener, int initial) {
        this.listener = listener;
        this.color = initial;
        invalidate();
    }

    /** The colour at a fraction 0..1 of the bar, blended between its two nearest stops. */
    private static int colorAt(float fraction) {
        // For example, fraction 0.5 gives pos 3.5, so i = 3 and t = 0.5, halfway between green and
        // cyan. At fraction 1, pos is 7 and i is capped at 6, which gives t = 1 and pure black
        // without reading past the array.
        float pos = fraction * (COLORS.length - 1);
        int i = Math.min((int) pos, COLORS.length - 2);
        float t = pos - i;
        return ColorUtils.blendARGB(COLORS[i], COLORS[i + 1], t);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barPaint.setShader(new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A zero width is skipped because the colour needs a division by it.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && getWidth() > 0) {
            markerX = Math.max(0, Math.min(event.getX(), getWidth()));
            color = colorAt(markerX / getWidth());
            if (listener != null) {
                // Runs on every down and move, so the listener sees each intermediate colour
                // during a drag.
                listener.onColorChanged(color);
            }
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
        canvas.drawRect(markerX - 4, 2, markerX + 4, getHeight() - 2, markerPaint);
    }
}
