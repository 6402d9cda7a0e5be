/*
 * Device stand-in (Robolectric draws no hardware layers, so a TextureView never gets its
 * SurfaceTexture): a TextureView is available as soon as it is attached to a window, with a
 * SurfaceTexture of its own for a camera preview to go to; its listener hears of it when the view
 * is first laid out. The preview's frames are not drawn.
 */
package device;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class ShadowPreviewTextureView extends ShadowTextureView {

    @RealObject
    private TextureView view;
    private SurfaceTexture texture;
    private boolean announced;

    @Implementation
    protected boolean isAvailable() {
        return view.isAttachedToWindow();
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        if (texture == null && isAvailable()) {
            texture = new SurfaceTexture(false);
        }
        return texture;
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (!announced && listener != null && isAvailable()) {
            announced = true;
            listener.onSurfaceTextureAvailable(getSurfaceTexture(), width, height);
        }
    }
}
