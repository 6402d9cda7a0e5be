/*
 * Device stand-in: the producer end of a buffer queue. Each canvas locked on this Surface draws
 * into a new frame bitmap of the queue's size, and unlockCanvasAndPost hands the frame to the
 * consumer (an ImageReader, or a video encoder's input).
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

class FrameSurface extends Surface {

    interface Consumer {
        void onFrame(Bitmap frame);
    }

    private final int width;
    private final int height;
    private final Consumer consumer;
    private Bitmap frame;
    private boolean released;

    FrameSurface(int width, int height, Consumer consumer) {
        this.width = width;
        this.height = height;
        this.consumer = consumer;
    }

    @Override
    public Canvas lockCanvas(Rect inOutDirty) {
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new Canvas(frame);
    }

    @Override
    public Canvas lockHardwareCanvas() {
        return lockCanvas(null);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        Bitmap posted = frame;
        frame = null;
        if (!released && posted != null) {
            consumer.onFrame(posted);
        }
    }

    @Override
    public boolean isValid() {
        return !released;
    }

    @Override
    public void release() {
        released = true;
    }
}
