/*
 * Robolectric tests of CapService started in capture mode 0 with the consent granted. The floating
 * widget, the notification buttons and a shake each save the screen, and preferences shape the
 * file and the result popup. Exit, refused consent and an unwritable save location each open the
 * launcher and stop the service. started brings the service up with consent, takeOne presses the
 * widget's take button and returns the single saved file, and startedComponent reads the class of
 * the next started activity. JUnit makes a new instance for each test, so each test gets its own
 * CaptureFlow. Results are checked through saved files, broadcasts, toasts, preferences and
 * overlay windows.
 */
package com.jallanex.utils.takescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.jallanex.util.takescreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CapServiceTest {

    private final CaptureFlow flow = new CaptureFlow();

    /**
     * Type 0 is the value MainActivity sends when its capture button is chosen.
     */
    private CaptureFlow started() {
        return flow.start(0).consent(Activity.RESULT_OK);
    }

    /**
     * Expects exactly one saved file 1000 ms after the press.
     */
    private File takeOne() {
        flow.click(R.id.btn_take);
        flow.idle(1000);
        File[] files = flow.savedFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private String startedComponent() {
        return shadowOf(flow.app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void captureFromWidgetSavesTheScreen() {
        started();
        File file = takeOne();
        // The name is eight digits, an underscore and six digits, and it ends in .jpg at the
        // default quality. The image keeps the full 320x470 screen.
        assertTrue(file.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        Bitmap shot = BitmapFactory.decodeFile(file.getPath());
        assertEquals(320, shot.getWidth());
        assertEquals(470, shot.getHeight());

        List<Intent> broadcasts = shadowOf(flow.app).getBroadcastIntents();
        // The media scan must be the last broadcast sent, and its data must be the saved file.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
        assertEquals(1, Logger.getCaptureCount(flow.app));
        // A 300 ms vibration accompanies the capture, and the result popup opens.
        assertEquals(300, shadowOf((Vibrator) flow.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNotNull(flow.overlay(R.id.btn_action_share));
    }

    @Test
    public void captureAreaAndQualityShapeTheFile() {
        // Area 3 trims the image height, quality 3 switches the file to PNG, and
        // saved_info_display makes a toast report the save.
        flow.prefs().edit().putInt("capture_area", 3).putInt("capture_quality", 3)
                .putBoolean("saved_info_display", true).commit();
        started();
        File file = takeOne();
        assertTrue(file.getName().endsWith(".png"));
        Bitmap shot = BitmapFactory.decodeFile(file.getPath());
        // status bar 24dp and soft keys 44dp cut off, at density 1
        assertEquals(470 - 24 - 44, shot.getHeight());
        // Only the start of the toast is checked against the saved string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(flow.app.getString(R.string.saved)));
    }

    @Test
    public void resultPopupShareOtherAndClose() {
        started();
        File file = takeOne();

        // Share starts a chooser that wraps an ACTION_SEND typed image/jpeg, with the file as
        // EXTRA_STREAM. The popup closes at once, and the take button's window is back 200 ms
        // later.
        flow.click(R.id.btn_action_share);
        Intent chooser = shadowOf(flow.app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(flow.overlay(R.id.btn_action_share));
        flow.idle(200);
        assertNotNull(flow.overlay(R.id.btn_take));

        flow.click(R.id.btn_take);
        flow.idle(1000);
        // Other wraps an ACTION_EDIT in the chooser it starts.
        flow.click(R.id.btn_action_other);
        Intent edit = shadowOf(flow.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());

        flow.idle(200);
        flow.click(R.id.btn_take);
        flow.idle(1000);
        // Close removes the popup and leaves the widget in place.
        flow.click(R.id.btn_action_close);
        flow.idle(200);
        assertNull(flow.overlay(R.id.btn_action_close));
        assertNotNull(flow.overlay(R.id.btn_take));
    }

    @Test
    public void resultPopupEditOpensTheEditorAndStops() {
        started();
        File file = takeOne();
        flow.click(R.id.btn_action_edit);
        flow.idle(200);
        Intent editor = shadowOf(flow.app).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(file).toString(), editor.getStringExtra("edit_image_uri"));
        // Edit hands the file's URI string to EditImageActivity, and the service stops itself.
        assertTrue(shadowOf(flow.service.get()).isStoppedBySelf());
    }

    @Test
    public void dontShowAgainStopsThePopup() {
        started();
        takeOne();
        ((CheckBox) flow.overlay(R.id.check_not_show_again).findViewById(R.id.check_not_show_again)).performClick();
        // Ticking the box stores show_result_popup as false before the popup is closed.
        assertFalse(flow.prefs().getBoolean("show_result_popup", true));
        flow.click(R.id.btn_action_close);
        flow.idle(200);
        flow.click(R.id.btn_take);
        flow.idle(1000);
        // With the popup off, the capture still happens, which the second scan proves. No popup
        // appears, and the widget's alpha ends at Logger.percentToScale(26).
        assertEquals(2, flow.scans());
        assertNull(flow.overlay(R.id.btn_action_share));
        assertEquals(Logger.percentToScale(26), flow.overlay(R.id.btn_take).getAlpha(), 0.001f);
    }

    @Test
    public void drawCapturesThenOpensTheEditor() {
        started();
        // Draw saves a capture, opens the editor on that file and stops the service.
        flow.click(R.id.btn_draw);
        flow.idle(1000);
        File file = flow.savedFiles()[0];
        Intent editor = shadowOf(flow.app).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(file).toString(), editor.getStringExtra("edit_image_uri"));
        assertTrue(shadowOf(flow.service.get()).isStoppedBySelf());
    }

    @Test
    public void widgetExitOpensTheLauncherAndStops() {
        started();
        // Exit on the widget opens MainActivity and stops the service.
        flow.click(R.id.btn_exit);
        flow.idle(200);
        assertEquals(MainActivity.class.getName(), startedComponent());
        assertTrue(shadowOf(flow.service.get()).isStoppedBySelf());
    }

    @Test
    public void notificationCaptureAndDraw() {
        started();
        // A capture from the notification has saved nothing at 500 ms and one file by 1500 ms.
        flow.clickNotification(R.id.btn_capture);
        flow.idle(500);
        assertEquals(0, flow.savedFiles().length);
        flow.idle(1000);
        assertEquals(1, flow.savedFiles().length);

        flow.click(R.id.btn_action_close);
        flow.idle(200);
        flow.clickNotification(R.id.btn_draw);
        // Draw from the notification is checked after 2000 ms. The URI it passes must point at a
        // file that exists, and the service must have stopped.
        flow.idle(2000);
        Intent editor = shadowOf(flow.app).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(new File(Uri.parse(editor.getStringExtra("edit_image_uri")).getPath()).exists());
        assertTrue(shadowOf(flow.service.get()).isStoppedBySelf());
    }

    @Test
    public void notificationExitStopsTheService() {
        started();
        // Exit from the notification behaves like exit on the widget.
        flow.clickNotification(R.id.btn_exit);
        flow.idle(200);
        assertEquals(MainActivity.class.getName(), startedComponent());
        assertTrue(shadowOf(flow.service.get()).isStoppedBySelf());
    }

    @Test
    public void longPressOnTakeTogglesTheOtherButtons() {
        started();
        View widget = flow.overlay(R.id.btn_take);
        // A first long press on take hides exit and draw, and a second one makes move visible
        // again.
        widget.findViewById(R.id.btn_take).performLongClick();
        assertEquals(View.GONE, widget.findViewById(R.id.btn_exit).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.btn_draw).getVisibility());
        widget.findViewById(R.id.btn_take).performLongClick();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_move).getVisibility());
    }

    /**
     * Down time and event time are 0 and there is no meta state; only the action and the position
     * matter here.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void draggingMovesTheWidgetAndTheNextStartRestoresIt() {
        started();
        View widget = flow.overlay(R.id.btn_take);
        View move = widget.findViewById(R.id.btn_move);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget.getLayoutParams();
        move.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        move.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 110));
        move.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 170));
        move.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 170));
        flow.idle(100);
        // The asserted 40 and 60 equal the travel from the first move point (110,110) to the last
        // one (150,170).
        assertEquals(40, params.x);
        assertEquals(60, params.y);
        // The -10000 default keeps a missing key from passing as a stored position.
        int storedX = flow.prefs().getInt("capture_layout_x", -10000);
        int storedY = flow.prefs().getInt("capture_layout_y", -10000);

        // A fresh CaptureFlow starts the service again, and its last overlay window must open at
        // the stored coordinates.
        CaptureFlow next = new CaptureFlow();
        next.start(0).consent(Activity.RESULT_OK);
        List<View> overlays = next.overlays();
        WindowManager.LayoutParams restored = (WindowManager.LayoutParams) overlays.get(overlays.size() - 1).getLayoutParams();
        assertEquals(storedX, restored.x);
        assertEquals(storedY, restored.y);
    }

    @Test
    public void draggingByTheTakeButtonMovesTheWidgetWithoutCapturing() {
        started();
        View widget = flow.overlay(R.id.btn_take);
        View take = widget.findViewById(R.id.btn_take);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget.getLayoutParams();
        // the window follows the finger, so the touch stays on the button
        int[][] path = {{100, 100}, {110, 110}, {150, 170}, {150, 170}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            MotionEvent event = touch(actions[i], path[i][0], path[i][1]);
            // All four events report (5,5) as their position within the button.
            event.setLocation(5, 5);
            take.dispatchTouchEvent(event);
        }
        // After 1500 ms the window has moved 40 across, no file has been saved and exit is still
        // visible, so the drag counted neither as a tap nor as a long press.
        flow.idle(1500);
        assertEquals(40, params.x);
        assertEquals(0, flow.savedFiles().length);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_exit).getVisibility());
    }

    @Test
    public void aFirmShakeCapturesAndASecondWithinTwoSecondsDoesNot() throws Exception {
        // Shake capture is on and the popup is off, so each accepted shake only saves and scans.
        flow.prefs().edit().putBoolean("capture_shake", true).putBoolean("show_result_popup", false).commit();
        SensorManager sensors = (SensorManager) flow.app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before started(), so it already exists when the service
        // starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        started();
        SensorEvent shake = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{30f, 0f, 9.8f}).build();
        SensorEvent still = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, 0f, 9.8f}).build();

        shadowOf(sensors).sendSensorEventToListeners(still);
        flow.idle(1000);
        // Gravity alone triggers no capture.
        assertEquals(0, flow.scans());
        shadowOf(sensors).sendSensorEventToListeners(shake);
        flow.idle(1000);
        assertEquals(1, flow.scans());
        // ShakeDetector counts peaks 500 ms apart (wall clock); the service takes one shake in 2 s.
        Thread.sleep(600);
        shadowOf(sensors).sendSensorEventToListeners(shake);
        // A second shake about 600 ms after the first falls inside the 2 s window and must not
        // capture, even after 1100 ms.
        flow.idle(1100);
        assertEquals(1, flow.scans());
        Thread.sleep(600);
        shadowOf(sensors).sendSensorEventToListeners(shake);
        flow.idle(1000);
        // The third shake must capture, so the earlier refusal came from the time window and not
        // from a lasting block.
        assertEquals(2, flow.scans());
    }

    @Test
    public void withoutOverlayTheNotificationStillCaptures() {
        // With capture_overlay false no widget window appears, yet the notification's capture
        // button still saves a file after 1500 ms.
        flow.prefs().edit().putBoolean("capture_overlay", false).commit();
        started();
        assertNull(flow.overlay(R.id.btn_take));
        flow.clickNotification(R.id.btn_capture);
        flow.idle(1500);
        assertEquals(1, flow.savedFiles().length);
    }

    @Test
    public void refusedConsentOpensTheLauncherAndStops() {
        // Refused consent opens the launcher and stops the service, and the widget never appears.
        flow.start(0).consent(Activity.RESULT_CANCELED);
        assertEquals(MainActivity.class.getName(), startedComponent());
        assertTrue(shadowOf(flow.service.get()).isStoppedBySelf());
        assertNull(flow.overlay(R.id.btn_take));
    }

    @Test
    public void unwritableSaveLocationOpensTheLauncherAndStops() throws Exception {
        // A temporary regular file used as a directory makes blocker/sub impossible to create.
        File blocker = File.createTempFile("blocker", null);
        flow.prefs().edit().putString("save_file_location", blocker.getPath() + "/sub").commit();
        flow.start(0);
        // The location is written both before and after flow.start, so the unwritable path is
        // stored whichever of those moments the service reads it.
        flow.prefs().edit().putString("save_file_location", blocker.getPath() + "/sub").commit();
        flow.consent(Activity.RESULT_OK);
        // The cannot_save_file toast must be shown, after which the launcher opens and the service
        // stops.
        assertEquals(flow.app.getString(R.string.cannot_save_file), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), startedComponent());
        assertTrue(shadowOf(flow.service.get()).isStoppedBySelf());
    }

    @Test
    public void noCaptureWhileTheScreenIsOff() {
        started();
        // After SCREEN_OFF a take press saves nothing; after SCREEN_ON the same press saves one
        // file.
        flow.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        flow.idle(100);
        flow.click(R.id.btn_take);
        flow.idle(1000);
        assertEquals(0, flow.savedFiles().length);
        flow.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        flow.idle(100);
        flow.click(R.id.btn_take);
        flow.idle(1000);
        assertEquals(1, flow.savedFiles().length);
    }
}
