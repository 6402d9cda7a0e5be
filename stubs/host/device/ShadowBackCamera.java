/*
 * Device stand-in (Robolectric's CameraManager has no camera): the device's back camera, id "0",
 * with the characteristics the camera screen reads: lens facing back and the preview sizes of its
 * stream configuration map. Opening and previewing are Robolectric's camera shadows.
 */
package device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;

@Implements(CameraManager.class)
public class ShadowBackCamera extends ShadowCameraManager {

    static final String BACK = "0";

    private void install() throws CameraAccessException {
        if (Arrays.asList(super.getCameraIdList()).contains(BACK)) {
            return;
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1440, 1080))
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1280, 720))
                .addOutputSize(new Size(640, 480))
                .build());
        addCamera(BACK, characteristics);
    }

    @Override
    @Implementation
    protected String[] getCameraIdList() throws CameraAccessException {
        // Unlike a real CameraManager, which lists the device's cameras, this stub adds a back
        // camera "0" with fixed lens and preview sizes on its first use.
        install();
        return super.getCameraIdList();
    }

    @Override
    @Implementation
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        try {
            install();
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        return super.getCameraCharacteristics(cameraId);
    }
}
