/*
 * Draws a faint ring, a red quarter arc at the current angle and a centred text. spin sets a flag
 * that makes each onDraw move the arc 6 degrees and schedule the next frame. It keeps turning
 * until reset clears the flag and returns the arc to the top. setText changes only what is drawn.
 */
package com.jallanex.utils.takescreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The record countdown: an arc that turns around a text in the middle.
 */
public class ProgressWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private String text = "";
    private float angle = 0;
    private boolean spinning = false;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(8 * density);
        rimPaint.setColor(0x66000000);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(8 * density);
        barPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(32 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Stops the wheel and turns it back to the top. */
    public void reset() {
        spinning = false;
        angle = 0;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /** Keeps the arc turning until reset. */
    public void spin() {
        spinning = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the stroke width keeps the stroke, which is centred on the oval, inside the
        // view.
        float inset = rimPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // drawArc measures angles from three o'clock, so subtracting 90 puts angle 0 at the top.
        // The arc spans 90 degrees from there.
        canvas.drawArc(bounds, angle - 90, 90, false, barPaint);
        // ascent is negative, so this baseline puts the vertical middle of the text at the view's
        // centre.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
        if (spinning) {
            // At 6 degrees per animation frame, a full turn takes 60 frames. The modulo keeps
            // angle between 0 and 354.
            angle = (angle + 6) % 360;
            postInvalidateOnAnimation();
        }
    }
}
