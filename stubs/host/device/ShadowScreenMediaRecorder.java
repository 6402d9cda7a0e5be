/*
 * Device stand-in (Robolectric's MediaRecorder writes nothing): the device's MediaRecorder with a
 * Surface video source. getSurface gives a FrameSurface of the video size the program set; each
 * frame drawn into it (the projection's mirror) between start and stop is compressed to a JPEG
 * sample and written to the file descriptor given to setOutputFile, one sample after another.
 */
package device;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;

@Implements(MediaRecorder.class)
public class ShadowScreenMediaRecorder extends ShadowMediaRecorder {

    private Surface surface;

    @Override
    @Implementation
    protected Surface getSurface() {
        if (surface == null) {
            surface = new FrameSurface(getVideoWidth(), getVideoHeight(), new FrameSurface.Consumer() {
                @Override
                public void onFrame(Bitmap frame) {
                    write(frame);
                }
            });
        }
        return surface;
    }

    private void write(Bitmap frame) {
        if (getState() == STATE_RECORDING) {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(getOutputFileDescriptor()));
        }
    }
}
