/*
 * Device stand-in (Robolectric has no screen capture): a media projection. Each virtual display it
 * creates mirrors the screen into the Surface the program hands it (ScreenMirror); stop() ends
 * them all.
 */
package device;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    private final List<ScreenMirror> mirrors = new ArrayList<ScreenMirror>();

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        ScreenMirror mirror = new ScreenMirror(surface, width, height);
        mirrors.add(mirror);
        return mirror.display;
    }

    @Implementation
    protected void stop() {
        for (ScreenMirror mirror : mirrors) {
            mirror.release();
        }
        mirrors.clear();
    }
}
