/*
 * Shows the back camera's live image on a TextureView through the camera2 API. start waits for the
 * view's surface if it is not ready yet, then openCamera opens the first camera whose lens faces
 * back. stateCallback stores the opened device and hands over to startPreview, which builds a
 * capture session with one output Surface and a repeating preview request. cameraDevice and
 * captureSession are shared between these callbacks and release, which closes the session before
 * the device. resume starts again only when the permission is held and no device is stored.
 */
package camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.jallanex.utils.takescreen.Logger;

import java.util.Arrays;

/**
 * Back-camera preview on a TextureView through camera2. resume() asks for the camera permission
 * (request code 1) when it is missing; the activity starts the preview once it is granted.
 */
public class CameraPreview {

    private final Activity activity;
    private final TextureView textureView;
    private final CameraManager cameraManager;
    /**
     * Set in onOpened and cleared on disconnect, error or release; resume treats null as the sign
     * that the camera has to be opened again.
     */
    private CameraDevice cameraDevice;
    /**
     * Assigned only once the session is configured, so a release before onConfigured finds it null
     * and closes just the device.
     */
    private CameraCaptureSession captureSession;

    /**
     * Receives the outcome of cameraManager.openCamera. Each outcome other than opened closes the
     * device and clears the field, so the next resume can reopen it.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            // The preview needs an open device, so it is started only here, once the open has
            // succeeded.
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Logger.logError("TakeScreen:preview", "camera error " + error);
            camera.close();
            cameraDevice = null;
        }
    };

    public CameraPreview(Activity activity, TextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
        this.cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /** Opens the back camera and shows its preview, once the TextureView is available. */
    public void start() {
        // If the surface already exists, no availability callback will come for it, so the camera
        // opens at once; otherwise opening waits for onSurfaceTextureAvailable.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself once
                    // it is destroyed.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    /**
     * Without the CAMERA permission it only sends the request with code 1 and returns. With the
     * permission, start runs only while cameraDevice is null, so a resume during a running preview
     * does not start a second open.
     */
    public void resume() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
        } else if (cameraDevice == null) {
            start();
        }
    }

    /**
     * Closes the session before the device it runs on and nulls both fields, so a second call, or
     * a call before anything was opened, does nothing.
     */
    public void release() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Walks the ids in the order the manager lists them, opens the first whose LENS_FACING is
     * back, and stops there. Ids with a null LENS_FACING are skipped. With no back camera nothing
     * is opened and nothing is logged. A missing permission surfaces as SecurityException and is
     * logged like an access error.
     */
    private void openCamera() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    // A null handler makes stateCallback run on the calling thread's looper.
                    cameraManager.openCamera(id, stateCallback, null);
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            Logger.logError("TakeScreen:preview", "openCamera " + e);
        }
    }

    /**
     * Runs from onOpened, so cameraDevice is set. The preview stream uses the first size the
     * camera lists for SurfaceTexture output.
     */
    private void startPreview() {
        try {
            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraDevice.getId())
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = map.getOutputSizes(SurfaceTexture.class)[0];
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // Sizes the texture's buffer to the chosen output size, so the Surface made from it
            // below receives frames of that size.
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface surface = new Surface(texture);
            // The builder is final so that the session callback can set the control mode on it and
            // build it later.
            final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            // The session's only output is the same Surface the request targets, since a request
            // may only target surfaces the session was created with.
            cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    // CONTROL_MODE_AUTO leaves exposure, focus and white balance to the camera's
                    // automatic routines.
                    request.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                    try {
                        // The repeating request keeps frames flowing until the session is closed.
                        // No capture callback is passed because nothing reads the results.
                        session.setRepeatingRequest(request.build(), null, null);
                    } catch (CameraAccessException e) {
                        Logger.logError("TakeScreen:preview", "setRepeatingRequest " + e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.logError("TakeScreen:preview", "onConfigureFailed");
                }
            }, null);
        } catch (CameraAccessException e) {
            Logger.logError("TakeScreen:preview", "startPreview " + e);
        }
    }
}
