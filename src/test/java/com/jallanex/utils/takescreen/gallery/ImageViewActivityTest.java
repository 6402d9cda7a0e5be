/*
 * Robolectric tests for the single-file viewer. Each test opens it with an intent carrying the
 * file's URI string as "name" and its extension as "ext". The tests cover the delete confirmation,
 * a share MIME type that follows the extension, and controls that hide on a timer. idle moves the
 * paused main looper's clock forward, so delayed hides and posted work run only when a test calls
 * it; press sends a touch to a button and then drains what is already due.
 */
package com.jallanex.utils.takescreen.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jallanex.util.takescreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ImageViewActivity viewer;

    /**
     * idleFor runs every task due within ms of looper time. idle(0) runs only tasks that are
     * already due, such as those posted by a click.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Creates an empty file under the app's external files folder. The viewer therefore gets no
     * real image data. createNewFile leaves an existing file alone, so a name can be reused.
     */
    private File file(String name) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /**
     * Each call builds and sets up a new activity and replaces viewer. Shares and dialogs asserted
     * after it come from the newest instance.
     */
    private void open(Uri uri, String ext) {
        Intent intent = new Intent(app, ImageViewActivity.class).putExtra("name", uri.toString()).putExtra("ext", ext);
        viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
    }

    private void press(int id) {
        // The touch is a lone ACTION_DOWN at (1,1), with no ACTION_UP. The assertions that follow
        // therefore expect the buttons to act on touch down rather than on a full click.
        viewer.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(0);
    }

    @Test
    public void deleteAsksThenDeletesTheFileAndCloses() throws Exception {
        File picture = file("20260101_120000.jpg");
        open(Uri.fromFile(picture), "jpg");
        press(R.id.imgview_btn_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling must leave the file in place and the viewer open. The second press then opens
        // a new dialog, and getLatestDialog returns that one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(picture.exists());
        assertFalse(viewer.isFinishing());

        press(R.id.imgview_btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(picture.exists());
        assertEquals(app.getString(R.string.toast_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void shareTypeFollowsTheExtension() throws Exception {
        File video = file("20260101_120000.mp4");
        open(Uri.fromFile(video), "mp4");
        press(R.id.imgview_btn_share);
        // getNextStartedActivity pops the started intent. It is a chooser, whose EXTRA_INTENT
        // holds the actual share intent.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.jallanex.util.takescreen.fileprovider", shared.getAuthority());

        open(Uri.fromFile(file("a.png")), "png");
        press(R.id.imgview_btn_share);
        assertEquals("image/*", ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        open(Uri.fromFile(file("notes.txt")), "txt");
        press(R.id.imgview_btn_share);
        // null means nothing was started for a .txt file, since the earlier pops emptied the
        // queue.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void controlsHideThreeSecondsAfterTheLastTouchComeBackOnATapAndCloseCloses() throws Exception {
        open(Uri.fromFile(file("b.jpg")), "jpg");
        View controls = viewer.findViewById(R.id.controls);
        // Within 200 ms of opening, the controls are already hidden.
        idle(200);
        assertEquals(View.GONE, controls.getVisibility());
        // The first child of android.R.id.content is the root of the activity's own layout. That
        // is where a tap on the screen lands.
        View root = ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A down at 0 ms and an up at 50 ms make a short tap.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(0);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(viewer.getSupportActionBar().isShowing());
        press(R.id.imgview_btn_share);
        assertEquals("image/*", ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The last touch was the share press. At 2500 ms after it the controls still show, and by
        // 3100 ms they are gone, bracketing a three-second hide.
        idle(2500);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(600);
        assertEquals(View.GONE, controls.getVisibility());

        press(R.id.imgview_btn_close);
        assertTrue(viewer.isFinishing());
    }
}
