/*
 * Device stand-in (Robolectric's ImageReader hands out images without pixels and never runs
 * dry): an ImageReader whose Surface takes frames (FrameSurface) and whose images carry those
 * frames' pixels. Up to maxImages frames wait in the queue; each new frame tells the listener.
 */
package device;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * Frames drawn into the FrameSurface are queued as Bitmaps, dropping the oldest beyond maxImages,
 * and handed out as FrameImages.
 */
@Implements(ImageReader.class)
public class ShadowScreenImageReader extends ShadowNativeImageReader {

    @RealObject
    private ImageReader reader;
    private FrameSurface surface;
    private final ArrayDeque<Bitmap> frames = new ArrayDeque<Bitmap>();
    private long frameCount;

    @Override
    @Implementation
    protected Surface getSurface() {
        if (surface == null) {
            surface = new FrameSurface(reader.getWidth(), reader.getHeight(), new FrameSurface.Consumer() {
                @Override
                public void onFrame(Bitmap frame) {
                    queue(frame);
                }
            });
        }
        return surface;
    }

    private void queue(Bitmap frame) {
        synchronized (frames) {
            frames.addLast(frame);
            while (frames.size() > reader.getMaxImages()) {
                frames.removeFirst();
            }
            frameCount++;
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<ImageReader>(reader)));
    }

    @Implementation
    protected Image acquireNextImage() {
        synchronized (frames) {
            // Unlike a device ImageReader, which throws IllegalStateException once maxImages
            // images are acquired and unclosed, this stub never limits acquired images.
            return frames.isEmpty() ? null : new FrameImage(frames.removeFirst(), reader.getImageFormat(), frameCount);
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (frames) {
            Bitmap latest = frames.pollLast();
            frames.clear();
            return latest == null ? null : new FrameImage(latest, reader.getImageFormat(), frameCount);
        }
    }

    /**
     * Images already acquired stay readable here, whereas a device ImageReader's close invalidates
     * them.
     */
    @Implementation
    protected void close() {
        if (surface != null) {
            surface.release();
        }
        synchronized (frames) {
            frames.clear();
        }
    }

    /** One frame as an RGBA_8888 image: a single plane, 4 bytes a pixel, no row padding. */
    static class FrameImage extends Image {
        private final int format;
        private final int width;
        private final int height;
        private final long timestamp;
        private Plane[] planes;

        FrameImage(Bitmap frame, int format, long timestamp) {
            this.format = format;
            this.width = frame.getWidth();
            this.height = frame.getHeight();
            // The timestamp is the count of frames queued so far, not a time in nanoseconds as on
            // a device.
            this.timestamp = timestamp;
            final ByteBuffer buffer = ByteBuffer.allocateDirect(frame.getByteCount()).order(ByteOrder.nativeOrder());
            frame.copyPixelsToBuffer(buffer);
            buffer.rewind();
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            if (planes == null) {
                throw new IllegalStateException("Image is already closed");
            }
            return planes.clone();
        }

        @Override
        public void close() {
            planes = null;
        }
    }
}
