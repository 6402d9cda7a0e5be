/*
 * Robolectric tests of CameraActivity opened from the launcher's camera button. They check that
 * the preview opens on the back camera, that the capture buttons save a screen image, and that the
 * result popup's actions and its don't-show-again setting work. They also check that pause, the
 * exit button, the stop broadcast, refused consent and an unwritable save location each close the
 * screen. open takes every test through launch, consent and resume. field reads private state by
 * reflection. take presses a capture button and returns the single saved file.
 */
package com.jallanex.utils.takescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Size;
import android.widget.CheckBox;

import com.jallanex.util.takescreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private final CaptureFlow flow = new CaptureFlow();
    private ActivityController<CameraActivity> controller;
    private CameraActivity camera;

    /** The launcher's camera button; the screen asks for consent (it pauses meanwhile) and resumes. */
    private void open(int consent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_camera).performClick();
        // The intent the button started is reused, so CameraActivity receives exactly what the
        // launcher sent.
        Intent intent = shadowOf(flow.app).getNextStartedActivity();
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        camera = controller.get();
        flow.idle(200);
        controller.pause();
        flow.consent(consent);
        // A refusal or an unwritable location finishes the screen, and a finishing activity is not
        // resumed.
        if (!camera.isFinishing()) {
            controller.resume();
            flow.idle(200);
        }
    }

    private Object field(String name) {
        return ReflectionHelpers.getField(camera, name);
    }

    /**
     * Asserts that the left buttons are hidden (alpha 0) right after the click, before any time
     * passes, and that exactly one file exists 1000 ms later.
     */
    private File take(int button) {
        camera.findViewById(button).performClick();
        assertEquals(0f, camera.findViewById(R.id.left_buttons).getAlpha(), 0f);
        flow.idle(1000);
        File[] files = flow.savedFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void previewsTheBackCameraAndCapturesTheScreen() {
        open(Activity.RESULT_OK);
        // Consent granted, the device and the session must both be open.
        assertNotNull(field("cameraDevice"));
        assertNotNull(field("captureSession"));
        // no preview size has the screen's aspect (320x470): the first is taken
        assertEquals(new Size(1440, 1080), field("previewSize"));

        // The saved image must match the 320x470 screen. One media scan must have been sent and
        // the capture count must read 2. The result popup must be showing while the right buttons
        // stay hidden.
        File file = take(R.id.btn_take);
        Bitmap shot = BitmapFactory.decodeFile(file.getPath());
        assertEquals(320, shot.getWidth());
        assertEquals(470, shot.getHeight());
        assertEquals(1, flow.scans());
        assertEquals(2, Logger.getCaptureCount(flow.app));
        assertNotNull(flow.overlay(R.id.btn_action_share));
        assertEquals(0f, camera.findViewById(R.id.right_buttons).getAlpha(), 0f);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void thePreviewSizeFollowsTheScreensAspect() {
        open(Activity.RESULT_OK);
        // w360dp-h640dp is a 9:16 screen, the same aspect as 1920x1080 turned sideways, so that
        // size is chosen over the first one listed.
        assertEquals(new Size(1920, 1080), field("previewSize"));
    }

    @Test
    public void popupShareOtherCloseAndDontShowAgain() {
        // Quality 3 makes the capture a PNG, which the file name and the share type below check.
        flow.prefs().edit().putInt("capture_quality", 3).commit();
        open(Activity.RESULT_OK);
        File file = take(R.id.btn_take2);
        assertTrue(file.getName().endsWith(".png"));
        flow.click(R.id.btn_action_share);
        Intent share = shadowOf(flow.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing closes the popup and brings the left buttons back.
        assertNull(flow.overlay(R.id.btn_action_share));
        assertEquals(1f, camera.findViewById(R.id.left_buttons).getAlpha(), 0f);

        // Other must wrap an ACTION_EDIT in the chooser it starts.
        camera.findViewById(R.id.btn_take).performClick();
        flow.idle(1000);
        flow.click(R.id.btn_action_other);
        assertEquals(Intent.ACTION_EDIT,
                ((Intent) shadowOf(flow.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        camera.findViewById(R.id.btn_take).performClick();
        flow.idle(1000);
        ((CheckBox) flow.overlay(R.id.check_not_show_again).findViewById(R.id.check_not_show_again)).performClick();
        // Ticking the box stores show_result_popup as false at once, before the popup is closed.
        assertFalse(flow.prefs().getBoolean("show_result_popup", true));
        flow.click(R.id.btn_action_close);
        assertEquals(1f, camera.findViewById(R.id.left_buttons).getAlpha(), 0f);

        // The screen is rebuilt from scratch to show that the setting persists: the next capture
        // shows no popup and leaves the left buttons visible.
        controller.pause().stop().destroy();
        open(Activity.RESULT_OK);
        camera.findViewById(R.id.btn_take).performClick();
        flow.idle(1000);
        assertNull(flow.overlay(R.id.btn_action_share));
        assertEquals(1f, camera.findViewById(R.id.left_buttons).getAlpha(), 0f);
    }

    @Test
    public void popupEditOpensTheEditorWhenTheScreenCloses() {
        open(Activity.RESULT_OK);
        File file = take(R.id.btn_take);
        flow.click(R.id.btn_action_edit);
        flow.idle(200);
        // The editor starts when the screen finishes, and it receives the saved file's URI as a
        // string extra.
        assertTrue(camera.isFinishing());
        Intent editor = shadowOf(flow.app).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(file).toString(), editor.getStringExtra("edit_image_uri"));
    }

    @Test
    public void exitButtonsAndTheStopBroadcastClose() {
        open(Activity.RESULT_OK);
        // Exit finishes the screen.
        camera.findViewById(R.id.btn_exit2).performClick();
        flow.idle(200);
        assertTrue(camera.isFinishing());

        open(Activity.RESULT_OK);
        take(R.id.btn_take);
        // The broadcast is limited to this package by setPackage. It must finish the screen and
        // clear mediaProjection.
        flow.app.sendBroadcast(new Intent("com.jallanex.utils.takescreen.stopservice").setPackage(flow.app.getPackageName()));
        flow.idle(200);
        assertTrue(camera.isFinishing());
        assertNull(field("mediaProjection"));
        // the result popup, a window of its own, closes with the screen
        controller.pause().stop().destroy();
        assertNull(flow.overlay(R.id.btn_action_share));
    }

    @Test
    public void pauseClosesTheCameraAndResumeReopensIt() {
        open(Activity.RESULT_OK);
        controller.pause();
        // Pause must close the device, and resume must open it again.
        assertNull(field("cameraDevice"));
        controller.resume();
        flow.idle(200);
        assertNotNull(field("cameraDevice"));
    }

    @Test
    public void refusedConsentOrAnUnwritableLocationOpensTheLauncher() throws Exception {
        open(Activity.RESULT_CANCELED);
        // A refused consent finishes the screen and opens the launcher.
        assertTrue(camera.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(flow.app).getNextStartedActivity().getComponent().getClassName());

        // A regular file used as a parent directory makes the save path impossible to create,
        // which must also finish the screen and open the launcher.
        File blocker = File.createTempFile("blocker", null);
        flow.prefs().edit().putString("save_file_location", blocker.getPath() + "/sub").commit();
        open(Activity.RESULT_OK);
        assertTrue(camera.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(flow.app).getNextStartedActivity().getComponent().getClassName());
    }
}
