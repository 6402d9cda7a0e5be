/*
 * Device stand-in (Robolectric has no screen capture): the media projection service. After the
 * user's consent (RESULT_OK with the consent screen's result Intent) it hands out a projection,
 * whose virtual displays mirror the screen (ShadowMediaProjection). Registered in
 * src/test/resources/robolectric.properties.
 */
package device;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        return Shadow.newInstanceOf(MediaProjection.class);
    }
}
