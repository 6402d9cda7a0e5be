/*
 * Device stand-in (Robolectric has no screen capture): what a virtual display with
 * VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR does. Every frame time on the main looper it draws the windows
 * on the screen (the activities' windows and overlays, in the order they were added, each at its
 * place and alpha) scaled to the display's size into the display's Surface.
 */
package device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

class ScreenMirror implements Runnable {

    /** Frame interval: about 30 frames a second. */
    static final long FRAME_MS = 33;

    final VirtualDisplay display;
    private final Surface surface;
    private final int width;
    private final int height;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean released;

    ScreenMirror(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        display = Shadow.newInstanceOf(VirtualDisplay.class);
        ((ShadowVirtualDisplay) Shadow.extract(display)).mirror = this;
        handler.post(this);
    }

    void release() {
        released = true;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (released || surface == null || !surface.isValid()) {
            return;
        }
        Canvas canvas = surface.lockCanvas(null);
        drawScreen(canvas, width, height);
        surface.unlockCanvasAndPost(canvas);
        handler.postDelayed(this, FRAME_MS);
    }

    /** Draws the screen's windows into canvas, scaled to width x height. */
    static void drawScreen(Canvas canvas, int width, int height) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        Point screen = new Point();
        wm.getDefaultDisplay().getRealSize(screen);

        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> views = new ArrayList<View>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
        List<WindowManager.LayoutParams> params =
                new ArrayList<WindowManager.LayoutParams>(ReflectionHelpers.<List<WindowManager.LayoutParams>>getField(global, "mParams"));

        canvas.drawColor(Color.BLACK);
        canvas.save();
        canvas.scale(width / (float) screen.x, height / (float) screen.y);
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0f) {
                continue;
            }
            // Windows without gravity are placed by x and y from the centre of the screen.
            float left = (screen.x - view.getWidth()) / 2f + params.get(i).x;
            float top = (screen.y - view.getHeight()) / 2f + params.get(i).y;
            int saved = canvas.saveLayerAlpha(left, top, left + view.getWidth(), top + view.getHeight(),
                    Math.round(view.getAlpha() * 255));
            canvas.translate(left, top);
            view.draw(canvas);
            canvas.restoreToCount(saved);
        }
        canvas.restore();
    }
}
