/*
 * Robolectric tests of CameraActivity. Once the CAMERA permission is held it opens a camera
 * preview and starts CapService with type_run 0 only after about a second. It finishes when the
 * stop-service broadcast arrives. The tests read the preview's cameraDevice field by reflection to
 * tell whether a camera was opened, and advance the main looper's clock past the one-second mark.
 */
package com.jallanex.utils.takescreen.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jallanex.utils.takescreen.CapService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Object cameraDevice(CameraActivity activity) {
        // Reads the private fields "preview" and "cameraDevice" by name, so renaming either breaks
        // these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "preview"), "cameraDevice");
    }

    @Test
    public void previewsTheBackCameraThenStartsTheCaptureService() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // At 100 ms the camera must be open but no service started; by 1100 ms the service must
        // have started.
        idle(100);
        assertNotNull(cameraDevice(activity));
        assertNull(shadowOf(app).getNextStartedService());
        idle(1000);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CapService.class.getName(), service.getComponent().getClassName());
        assertEquals(0, service.getIntExtra("type_run", -1));

        // setPackage makes the broadcast explicit to this app.
        app.sendBroadcast(new Intent("com.jallanex.utils.takescreen.stopservice").setPackage(app.getPackageName()));
        idle(200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCameraPermissionIsAskedForAndARefusalCloses() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The permission request uses code 1; the calls below answer with the same code.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(cameraDevice(activity));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        assertNotNull(cameraDevice(activity));

        CameraActivity refused = Robolectric.buildActivity(CameraActivity.class).setup().get();
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial must finish the activity and show the permission toast.
        assertTrue(refused.isFinishing());
        assertEquals("Should have camera permission to run", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingWithinTheFirstSecondStartsNoCaptureService() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Destroyed right after setup; 1500 ms later, past the one-second mark, no service may
        // have started.
        Robolectric.buildActivity(CameraActivity.class).setup().pause().stop().destroy();
        idle(1500);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
