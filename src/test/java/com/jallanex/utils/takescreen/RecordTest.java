/*
 * Robolectric tests of screen recording driven through CaptureFlow, which starts the service in
 * run type 1 with consent granted, taps widget or notification buttons, advances time and lists
 * saved files. Recording runs on its own thread beside the main looper, so the helpers mix real
 * sleeps with flow.idle calls until the file appears and holds data. Tests decode the saved .mp4
 * as a bitmap to check the recorded size, and count media scans and toasts to tell a saved
 * recording from a cancelled or failed one. The last test calls the two record threads' frame-rate
 * and bit-rate mapping directly.
 */
package com.jallanex.utils.takescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.WindowManager;

import com.jallanex.util.takescreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * JUnit builds a new test instance for every test, so each test gets its own flow.
     */
    private final CaptureFlow flow = new CaptureFlow();

    private CaptureFlow started() {
        // Run type 1 is the value MainActivityTest expects the record button to pass as type_run.
        return flow.start(1).consent(Activity.RESULT_OK);
    }

    /** Waits (up to 10 s) for the recording thread, which runs beside the main looper. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms set the 10 s bound. The condition is checked once more after the
        // loop, so a timeout fails here with a plain assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            flow.idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the recording thread open its file, the screen run for a while, and the thread write it. */
    private void runScreen(long ms) throws InterruptedException {
        // The file exists as soon as the thread opens it, before any frame is written.
        await(() -> flow.savedFiles().length == 1);
        Thread.sleep(100);
        // Advances the screen by ms; the loop below then keeps adding 33 ms steps, up to 300
        // rounds, while the file is still empty.
        flow.idle(ms);
        // a thread slower than that sleep starts after those frames: the screen runs on for it
        for (int i = 0; i < 300 && flow.savedFiles()[0].length() == 0; i++) {
            Thread.sleep(20);
            flow.idle(33);
        }
        assertTrue(flow.savedFiles()[0].length() > 0);
    }

    /** Stop on the widget, or on the notification's stop button. */
    private void stopAndWait(boolean fromWidget) throws InterruptedException {
        if (fromWidget) {
            flow.click(R.id.btn_stop);
        } else {
            flow.clickNotification(R.id.btn_stop);
        }
        // Looper time first, then real time so the recording thread can finish writing and close
        // the file before it is read.
        flow.idle(1200);
        Thread.sleep(500);
    }

    /** The first sample the recording holds, decoded. */
    private Bitmap firstFrame() throws Exception {
        File[] files = flow.savedFiles();
        assertEquals(1, files.length);
        // The name must be eight digits, an underscore, six digits and ".mp4", for example
        // 20240101_120000.mp4.
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.mp4"));
        byte[] samples = Files.readAllBytes(files[0].toPath());
        // Decodes the whole file as an image, so the first bytes the recorder writes must be a
        // frame that BitmapFactory can read.
        return BitmapFactory.decodeByteArray(samples, 0, samples.length);
    }

    @Test
    public void recordFromWidgetSavesAnMp4OfTheScreen() throws Exception {
        started();
        View widget = flow.overlay(R.id.btn_take);
        flow.click(R.id.btn_take);
        // While recording, take and exit are hidden, stop is shown, and the base layout carries an
        // animation.
        assertEquals(View.GONE, widget.findViewById(R.id.btn_take).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.btn_exit).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_stop).getVisibility());
        assertNotNull(widget.findViewById(R.id.base_layout).getAnimation());
        runScreen(2000);
        stopAndWait(true);

        Bitmap frame = firstFrame();
        // 1080 x 1920 is what the default resolution setting yields.
        assertEquals(1080, frame.getWidth());
        assertEquals(1920, frame.getHeight());
        // One media scan per saved file; the cancel and failure tests expect zero.
        assertEquals(1, flow.scans());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(flow.app.getString(R.string.saved)));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_take).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.btn_stop).getVisibility());
    }

    @Test
    public void notificationCountsDownThenRecordsAndItsStopSaves() throws Exception {
        // Resolution option 2 must give 360 x 640, as checked below.
        flow.prefs().edit().putInt("record_resolution", 2).commit();
        started();
        flow.clickNotification(R.id.btn_record);
        // The countdown hides the widget and shows the waiting wheel: it is still there at 100 ms
        // and 1100 ms and gone by 2100 ms.
        flow.idle(100);
        assertNull(flow.overlay(R.id.btn_take));
        assertNotNull(flow.overlay(R.id.waiting_wheel));
        flow.idle(1000);
        assertNotNull(flow.overlay(R.id.waiting_wheel));
        flow.idle(1000);
        assertNull(flow.overlay(R.id.waiting_wheel));
        runScreen(2000);
        stopAndWait(false);
        Bitmap frame = firstFrame();
        assertEquals(360, frame.getWidth());
        assertEquals(640, frame.getHeight());
        assertNotNull(flow.overlay(R.id.btn_take));
    }

    @Test
    public void aStopDuringTheCountdownCancelsIt() throws Exception {
        started();
        flow.clickNotification(R.id.btn_record);
        // The stop comes 300 ms into the countdown. Idling 3000 ms goes past where recording would
        // have begun, yet no file and no scan may appear.
        flow.idle(300);
        flow.clickNotification(R.id.btn_stop);
        flow.idle(3000);
        Thread.sleep(300);
        flow.idle(100);
        assertNull(flow.overlay(R.id.waiting_wheel));
        assertNotNull(flow.overlay(R.id.btn_take));
        assertEquals(0, flow.savedFiles().length);
        assertEquals(0, flow.scans());
    }

    @Test
    public void stopButtonMovesToItsCornerAndBack() throws Exception {
        // Option 4 is shown as "Bottom right" in the settings screen.
        flow.prefs().edit().putInt("stop_button_position", 4).commit();
        started();
        View widget = flow.overlay(R.id.btn_take);
        // The same params object is read again after each click, so the asserts see the window's
        // updated position.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget.getLayoutParams();
        int x = params.x, y = params.y;
        flow.click(R.id.btn_take);
        // While recording, the window moves to x = 320 / 2 = 160 and y = 470 / 2 = 235. After stop
        // it must return to the x and y saved here.
        assertEquals(320 / 2, params.x);
        assertEquals(470 / 2, params.y);
        runScreen(1500);
        stopAndWait(true);
        assertEquals(x, params.x);
        assertEquals(y, params.y);
    }

    @Test
    public void stopWithinTheFirstSecondIsIgnored() throws Exception {
        started();
        flow.click(R.id.btn_take);
        // A stop 500 ms after start must be ignored: stop stays visible and nothing is scanned.
        // Recording then continues until the later stop, which saves.
        flow.idle(500);
        flow.click(R.id.btn_stop);
        assertEquals(0, flow.scans());
        assertEquals(View.VISIBLE, flow.overlay(R.id.btn_stop).findViewById(R.id.btn_stop).getVisibility());
        runScreen(1000);
        stopAndWait(true);
        assertEquals(1, flow.scans());
    }

    @Test
    public void anEncoderFailureShowsTheEncoderError() throws Exception {
        started();
        // the save folder disappears (storage removed): the recorder cannot open its file
        File dir = new File(Logger.getCaptureDirectory());
        // File.delete only removes an empty folder, so this fails to remove the save folder if
        // files are already in it.
        dir.delete();
        flow.click(R.id.btn_take);
        // Waits for any toast, then checks that it is the encoder error and that the widget is
        // back to its idle state.
        await(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(flow.app.getString(R.string.encoder_error)));
        assertEquals(0, flow.scans());
        assertEquals(View.VISIBLE, flow.overlay(R.id.btn_take).findViewById(R.id.btn_take).getVisibility());
    }

    @Test
    public void recordAudioAddsTheMicrophone() throws Exception {
        flow.prefs().edit().putBoolean("record_audio", true).commit();
        started();
        flow.click(R.id.btn_take);
        runScreen(1500);
        stopAndWait(true);
        byte[] bytes = Files.readAllBytes(flow.savedFiles()[0].toPath());
        // Tracks the longest run of consecutive zero bytes in the file.
        int run = 0, longest = 0;
        for (byte b : bytes) {
            run = b == 0 ? run + 1 : 0;
            longest = Math.max(longest, run);
        }
        // the host's microphone is silent: its samples are runs of zeros, which no JPEG frame holds
        assertTrue(longest >= 2048);
    }

    @Test
    public void notificationOnlyRecordsThroughMediaRecorder() throws Exception {
        // With record_overlay off no widget is shown, so recording can only be driven from the
        // notification.
        flow.prefs().edit().putBoolean("record_overlay", false).commit();
        started();
        assertNull(flow.overlay(R.id.btn_take));
        flow.clickNotification(R.id.btn_record);
        // 2100 ms covers the two-second countdown seen in the notification test.
        flow.idle(2100);
        runScreen(1000);
        stopAndWait(false);
        Bitmap frame = firstFrame();
        assertEquals(1080, frame.getWidth());
        assertEquals(1920, frame.getHeight());
        assertEquals(1, flow.scans());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(flow.app.getString(R.string.saved)));
    }

    @Test
    public void settingsMapToResolutionFrameRateAndBitRate() {
        File dir = new File(Logger.getCaptureDirectory());
        dir.mkdirs();
        String path = new File(dir, "t.mp4").getPath();
        ScreenRecordThread portrait = new ScreenRecordThread(320, 470, 1, 0, 1, 1, null, false, path, RuntimeEnvironment.getApplication());
        // Frame-rate options map 1 to 48, 2 to 30 and 4 to 16 fps.
        assertEquals(48, portrait.frameRateForQuality(1));
        assertEquals(30, portrait.frameRateForQuality(2));
        assertEquals(16, portrait.frameRateForQuality(4));
        // bit rate option 0 follows resolution and the frame rate chosen (48 fps here)
        assertEquals(7500000, portrait.resolveBitrate(0, 1, 1));
        // With option 0 the second argument changes the rate: 1 gives 7.5 Mbps, 2 gives 1.5 Mbps
        // and 0 gives 10 Mbps. Any non-zero first option gives a fixed rate whatever the second
        // argument: 1 is 12 Mbps, 2 is 8 Mbps and 8 is 1 Mbps.
        assertEquals(1500000, portrait.resolveBitrate(0, 2, 1));
        assertEquals(10000000, portrait.resolveBitrate(0, 0, 1));
        assertEquals(12000000, portrait.resolveBitrate(1, 0, 1));
        assertEquals(8000000, portrait.resolveBitrate(2, 0, 1));
        assertEquals(1000000, portrait.resolveBitrate(8, 0, 1));

        // MediaRecordThread takes the context first but must match ScreenRecordThread on the
        // values checked here.
        MediaRecordThread legacy = new MediaRecordThread(RuntimeEnvironment.getApplication(), 320, 470, 1, 0, 1, 1, null, false, path);
        assertEquals(48, legacy.frameRateForQuality(1));
        assertEquals(7500000, legacy.resolveBitrate(0, 1, 1));
        assertEquals(12000000, legacy.resolveBitrate(1, 0, 1));
    }
}
