/*
 * Device stand-in (Robolectric has no screen capture): a virtual display of the projection;
 * release() stops its mirroring.
 */
package device;

import android.hardware.display.VirtualDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {

    ScreenMirror mirror;

    @Implementation
    protected void release() {
        if (mirror != null) {
            mirror.release();
        }
    }
}
