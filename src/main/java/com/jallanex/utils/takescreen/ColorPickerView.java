/*
 * Draws a hue gradient with a transparent-to-black gradient laid over it, and maps a touch point
 * to a fully saturated HSV colour. onSizeChanged rebuilds both shaders for the new size.
 * onTouchEvent turns the clamped position into a colour through setColor. onDraw converts the
 * stored colour back into a marker position.
 */
package com.jallanex.utils.takescreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The brush colour picker: hue across, brightness down. A touch picks the colour under the
 * finger; setColor shows any colour, white and black included, until the next touch.
 */
public class ColorPickerView extends View {

    /**
     * Seven stops with red at both ends, spread evenly across the width, so the bar follows hue 0
     * to 360 in steps of 60 degrees.
     */
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFFFF00FF, 0xFFFF0000};

    private final Paint huePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A plain ARGB int. setColor accepts any value, and the marker is then placed by that colour's
     * hue and value alone.
     */
    private int color = Color.RED;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        shadePaint.setShader(new LinearGradient(0, 0, 0, h, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Touches outside the view are clamped to its edges. Dragging past the right edge
            // gives hue 360, which the modulo below turns back into red.
            float x = Math.max(0, Math.min(event.getX(), getWidth()));
            float y = Math.max(0, Math.min(event.getY(), getHeight()));
            float hue = getWidth() > 0 ? 360f * x / getWidth() : 0;
            // The top is full brightness and the bottom is black. For example, a touch at y = 75
            // in a 300-pixel-high view gives value 0.75.
            float value = getHeight() > 0 ? 1f - y / getHeight() : 1;
            // Saturation is fixed at 1 to match the gradients, which contain no white.
            setColor(Color.HSVToColor(new float[]{hue % 360f, 1f, value}));
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), huePaint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // This is the inverse of onTouchEvent. Hue 120 in a 360-pixel-wide view puts the marker at
        // x = 120. White and black have hue 0, so they sit at the left edge, white at the top and
        // black at the bottom.
        float x = hsv[0] / 360f * getWidth();
        float y = (1f - hsv[2]) * getHeight();
        // The ring is black on bright colours and white on dark ones, so it stays visible against
        // the gradient.
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, 12, markerPaint);
    }
}
