/*
 * Device stand-in: the back camera's device. A capture session asked for with no Handler reports
 * to the calling thread's Looper, as the platform does (Robolectric's needs a Handler); the rest
 * is Robolectric's camera device.
 */
package device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(CameraDeviceImpl.class)
public class ShadowBackCameraDevice extends ShadowCameraDeviceImpl {

    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) throws CameraAccessException {
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
