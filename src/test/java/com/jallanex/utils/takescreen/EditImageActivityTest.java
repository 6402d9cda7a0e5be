/*
 * Drives EditImageActivity under Robolectric the way a user would. Each test writes a gray 200x300
 * JPEG into the capture folder, opens the editor on it and then works its buttons, dialogs and
 * touch events on the BackgroundView. The tests check item counts, the pixels drawn, saved files,
 * broadcasts and toasts. The helpers share the controller, editor and image fields, which only
 * open sets, so open must run before click, touch, stroke or brushStroke. After each click the
 * main looper is idled so that work the editor posts runs before the assertions.
 */
package com.jallanex.utils.takescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.jallanex.util.takescreen.R;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditImageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and read by every helper that touches the editor or its image view.
     */
    private ActivityController<EditImageActivity> controller;
    private EditImageActivity editor;
    private BackgroundView image;

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; idle(0) runs
     * only tasks already due.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** A gray 200x300 picture in the save folder, as a capture leaves it. */
    private File capture() throws Exception {
        // The folder comes from Logger, so the editor and the tests agree on where captures live;
        // mkdirs keeps the write below from failing when the folder is absent.
        File dir = new File(Logger.getCaptureDirectory());
        dir.mkdirs();
        File file = new File(dir, "20260101_120000.jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.GRAY);
        FileOutputStream out = new FileOutputStream(file);
        // Quality 100 keeps the gray close to exact, which lets the saved-picture check compare
        // red with a tolerance of only 8.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    private void open(File file) {
        // The editor is given the capture folder as its save location before it is built.
        prefs().edit().putString("save_file_location", Logger.getCaptureDirectory()).commit();
        Intent intent = new Intent(app, EditImageActivity.class);
        // A null file leaves out the extra, which is how the pick-button test opens an editor with
        // no picture.
        if (file != null) {
            intent.putExtra("edit_image_uri", Uri.fromFile(file).toString());
        }
        // setup() takes the activity through create, start and resume, so its views exist when
        // they are looked up below.
        controller = Robolectric.buildActivity(EditImageActivity.class, intent).setup();
        editor = controller.get();
        image = (BackgroundView) editor.findViewById(R.id.result_image);
        // Gives any work the editor posts while loading the picture 400 ms of looper time before
        // tests read dstRect or bitmap.
        idle(400);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Coordinates are in the image view's own space; the view maps them onto the picture through
     * dstRect's offset.
     */
    private void touch(int action, float x, float y) {
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Sends DOWN, then MOVEs 10 px apart, then UP; 80 to 200 gives MOVEs at 80, 90, ..., 200,
     * which is 13 in all.
     */
    private void stroke(float fromX, float toX, float y) {
        touch(MotionEvent.ACTION_DOWN, fromX, y);
        for (float x = fromX; x <= toX; x += 10) {
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        touch(MotionEvent.ACTION_UP, toX, y);
    }

    /** Takes the brush as the dialog proposes it and draws a line across the picture at y. */
    private void brushStroke(float y) {
        click(R.id.btn_brush);
        // Accepting the dialog unchanged keeps the colour and width it proposes; strokes drawn
        // later reuse that brush without the dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        stroke(80, 200, y);
    }

    private AlertDialog dialog() {
        // Only the most recent dialog is reachable, so press always acts on the last one shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    @Test
    public void drawAStrokeAndAStampThenSave() throws Exception {
        File source = capture();
        open(source);
        // The pick button is hidden when a picture was passed in.
        assertEquals(View.GONE, editor.findViewById(R.id.btn_pick).getVisibility());
        // the 200x300 picture sits in the middle of the 320x470 view
        assertEquals(60, image.dstRect.left);
        assertEquals(85, image.dstRect.top);

        brushStroke(150);
        click(R.id.btn_stamp);
        click(R.id.btn_pets);
        // A stamp is placed on ACTION_UP alone, so the stroke plus this stamp make two items.
        touch(MotionEvent.ACTION_UP, 160, 300);
        assertEquals(2, image.getItemCount());

        click(R.id.btn_save);
        EditText name = (EditText) dialog().findViewById(R.id.edit_file_name);
        // The name field is prefilled with the source's full path; writing to edited.jpg beside it
        // leaves the source untouched.
        assertEquals(source.getPath(), name.getText().toString());
        File saved = new File(source.getParent(), "edited.jpg");
        name.setText(saved.getPath());
        press(DialogInterface.BUTTON_POSITIVE);
        idle(300);

        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(200, result.getWidth());
        assertEquals(300, result.getHeight());
        // View point (140, 150) minus the offset (60, 85) gives picture pixel (80, 65), which lies
        // on the stroke; the brush proposed by the dialog shows up there as a strong red.
        int onStroke = result.getPixel(140 - 60, 150 - 85);
        assertTrue(Color.red(onStroke) > 200 && Color.green(onStroke) < 80);
        // Pixel (20, 280) is far from the stroke at y 65 and from the stamp at picture (100, 215),
        // so it must still be the JPEG's gray.
        int elsewhere = result.getPixel(20, 280);
        assertEquals(Color.red(Color.GRAY), Color.red(elsewhere), 8);
        // The last broadcast names the saved file, so the file is announced only after it has been
        // written.
        assertEquals(Uri.fromFile(saved), shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getData());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.saved)));
    }

    @Test
    public void brushDialogOkStoresColourAndWidthCancelChangesNothing() throws Exception {
        open(capture());
        click(R.id.btn_brush);
        dialog().findViewById(R.id.block_white).performClick();
        dialog().findViewById(R.id.line_04_background).performClick();
        // Cancel must leave the brush prefs unwritten even after a colour and a width were picked.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().contains("brush_color"));

        click(R.id.btn_brush);
        dialog().findViewById(R.id.block_white).performClick();
        dialog().findViewById(R.id.line_04_background).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.WHITE, prefs().getInt("brush_color", 0));
        // The line_04 choice is stored as thickness 3.
        assertEquals(3, prefs().getInt("brush_thick", -1));
        stroke(80, 200, 150);
        // Draws the view at its full 320x470 size to read what the user sees; the OR with
        // 0xFF000000 below forces alpha to opaque so only the colour is compared.
        Bitmap shown = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(shown));
        // 36 px wide: white 17 px above the line, gray 20 px above
        assertEquals(Color.WHITE, shown.getPixel(140, 150 - 17) | 0xFF000000);
        assertNotEquals(Color.WHITE, shown.getPixel(140, 150 - 20) | 0xFF000000);
    }

    @Test
    public void eachMosaicBlockShowsThePlaceItWasTappedEvenAtTheEdge() throws Exception {
        open(capture());
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Painting straight into the view's bitmap makes the top-left 100x150 of the picture red,
        // which the view shows from (60, 85) to (160, 235).
        new Canvas(image.bitmap).drawRect(0, 0, 100, 150, red);
        // Mode 7 is set directly, without going through a button.
        image.setMode(7);
        // View (65, 90) is picture (5, 5), inside the red area.
        touch(MotionEvent.ACTION_UP, 65, 90);
        // View (255, 380) is picture (195, 295), 5 px from the bottom-right corner, so the block
        // sits at the very edge of the picture.
        touch(MotionEvent.ACTION_UP, 255, 380);
        assertEquals(2, image.getItemCount());
        Bitmap shown = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(shown));
        // Exact matches show that each block takes its colour from where it was tapped: red in the
        // corner and gray at the edge.
        assertEquals(Color.RED, shown.getPixel(65, 90));
        assertEquals(Color.GRAY, shown.getPixel(255, 380));
    }

    @Test
    public void stampButtonTogglesTheListAndEachStampIsPlaced() throws Exception {
        open(capture());
        View list = editor.findViewById(R.id.stamp_list_layout);
        click(R.id.btn_stamp);
        assertEquals(View.VISIBLE, list.getVisibility());
        click(R.id.btn_stamp);
        assertEquals(View.GONE, list.getVisibility());
        // The two arrays run in parallel: stamp button i must select mode modes[i].
        int[] stamps = {R.id.btn_pets, R.id.btn_favorite, R.id.btn_near_up, R.id.btn_near_down, R.id.btn_water};
        int[] modes = {2, 3, 4, 5, 9};
        for (int i = 0; i < stamps.length; i++) {
            click(R.id.btn_stamp);
            // Picking a stamp also closes the list, so the list has to be reopened before each
            // pick.
            click(stamps[i]);
            assertEquals(View.GONE, list.getVisibility());
            assertEquals(modes[i], image.getMode());
            // (160, 200) lies inside the picture, which spans x 60 to 260 and y 85 to 385 in the
            // view.
            touch(MotionEvent.ACTION_UP, 160, 200);
            assertEquals(i + 1, image.getItemCount());
        }
        // a tap outside the picture places nothing
        touch(MotionEvent.ACTION_UP, 10, 10);
        // The count is unchanged after the tap at (10, 10).
        assertEquals(stamps.length, image.getItemCount());
    }

    @Test
    public void textDoneDrawsInTheChosenColourCancelDrawsNothing() throws Exception {
        open(capture());
        click(R.id.btn_text);
        EditText text = (EditText) editor.findViewById(R.id.text_input);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.color_bar).getVisibility());
        // Text mode shows the input and the colour bar and hides the left bar; Cancel must restore
        // the bar and add nothing.
        assertEquals(View.GONE, editor.findViewById(R.id.left_bar).getVisibility());
        text.setText("hello");
        click(R.id.btn_cancel);
        assertEquals(0, image.getItemCount());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.left_bar).getVisibility());

        click(R.id.btn_text);
        ColorSlider slider = (ColorSlider) editor.findViewById(R.id.colorslider);
        // A touch 10 px past the slider's right end gives black; the test ORs in full alpha, so
        // only the colour is checked.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth() + 10, 5, 0));
        assertEquals(0xFF000000, text.getCurrentTextColor() | 0xFF000000);
        click(R.id.btn_white);
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        // the field can be dragged
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, 150, 0));
        // The drag from (100, 100) to (130, 150) moves the field by (30, 50).
        assertEquals(30f, text.getTranslationX(), 0.5f);
        assertEquals(50f, text.getTranslationY(), 0.5f);
        // Done commits the text as one item and hides the field.
        click(R.id.btn_done);
        assertEquals(1, image.getItemCount());
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    public void undoRemovesTheLastItemAndIsDisabledWhenNoneIsLeft() throws Exception {
        open(capture());
        View undo = editor.findViewById(R.id.btn_undo);
        // With no items, undo starts disabled.
        assertFalse(undo.isEnabled());
        brushStroke(150);
        // This second stroke reuses the brush accepted in brushStroke.
        stroke(80, 200, 250);
        assertTrue(undo.isEnabled());
        click(R.id.btn_undo);
        assertEquals(1, image.getItemCount());
        assertTrue(undo.isEnabled());
        click(R.id.btn_undo);
        assertEquals(0, image.getItemCount());
        assertFalse(undo.isEnabled());
    }

    @Test
    public void cropFlattensTheStrokesThenShowsTheCropOrItsError() throws Exception {
        open(capture());
        brushStroke(150);
        click(R.id.btn_crop);
        // Cropping first flattens the stroke into the bitmap, so the item list empties before the
        // cropper is started.
        assertEquals(0, image.getItemCount());
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        File temp = new File(crop.getData().getPath());
        assertEquals("touchshot_temp.png", temp.getName());
        // The flattened picture is written to touchshot_temp.png, and the cropper is pointed at
        // that file.
        assertTrue(temp.exists());

        // android-crop's screen shows its crop frame; done crops and answers
        Intent result = runCropper(crop, true);
        // The cropper's result Intent is handed back to the editor as if the host had returned it.
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, result);
        idle(400);
        Bitmap output = BitmapFactory.decodeFile(Crop.getOutput(result).getPath());
        // The crop is narrower than the 200 px source, and the editor's bitmap takes the crop's
        // exact size.
        assertTrue(output.getWidth() < 200);
        assertEquals(output.getWidth(), image.bitmap.getWidth());
        assertEquals(output.getHeight(), image.bitmap.getHeight());

        // a picture the cropper cannot read: it answers with its error
        temp.delete();
        click(R.id.btn_crop);
        crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(crop, Crop.RESULT_ERROR, runCropper(crop, false));
        idle(400);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(temp.getName()));
    }

    /** Runs android-crop's CropImageActivity on the editor's request; done when asked. */
    private Intent runCropper(Intent request, boolean done) throws InterruptedException {
        // Twenty rounds of a real 20 ms sleep plus 50 ms of looper time let work off the main
        // thread finish and its posted results run before Done is pressed.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle(50);
        }
        if (done) {
            cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        }
        // Waits at most 200 rounds, about 4 s of real sleep, for the cropper to finish, whether
        // after Done or after its own error.
        for (int i = 0; i < 200 && !cropper.isFinishing(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertTrue(cropper.isFinishing());
        // Done must answer RESULT_OK; a failed load must answer Crop.RESULT_ERROR.
        assertEquals(done ? Activity.RESULT_OK : Crop.RESULT_ERROR, shadowOf(cropper).getResultCode());
        return shadowOf(cropper).getResultIntent();
    }

    @Test
    public void withoutAnImageThePickButtonAsksTheHostForOne() throws Exception {
        File source = capture();
        open(null);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_pick).getVisibility());
        click(R.id.btn_save);
        // With no picture loaded, Save shows no dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
        click(R.id.btn_pick);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The pick button asks the host for content through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // the host's picker answers with a content Uri whose provider has no file path column
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.jallanex.util.takescreen.fileprovider";
        provider.grantUriPermissions = true;
        // Registering a FileProvider under this authority lets getUriForFile return a content Uri
        // for the capture.
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        Uri picked = FileProvider.getUriForFile(app, provider.authority, source);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle(400);
        // A width of 200 shows the picture was read through the content Uri.
        assertEquals(200, image.bitmap.getWidth());
        click(R.id.btn_save);
        assertNotNull(dialog());
    }

    @Test
    public void anEmptyNameSavesNothing() throws Exception {
        open(capture());
        click(R.id.btn_save);
        ((EditText) dialog().findViewById(R.id.edit_file_name)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        idle(300);
        // The folder still holds only the source file, and no toast was shown.
        assertEquals(1, new File(Logger.getCaptureDirectory()).listFiles().length);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheFlattenedPictureWhenEdited() throws Exception {
        File source = capture();
        open(source);
        click(R.id.btn_share);
        // Share starts a chooser; the share Intent itself is carried in EXTRA_INTENT.
        Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        // Without edits, the source file is shared as a JPEG.
        assertEquals(Uri.fromFile(source), share.getParcelableExtra(Intent.EXTRA_STREAM));

        brushStroke(150);
        click(R.id.btn_share);
        share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // After an edit, the flattened temp PNG is shared instead of the source.
        assertEquals("touchshot_temp.png", new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getName());
    }

    @Test
    public void exitNeedsASecondPressWithinThreeSecondsAndCleansUp() throws Exception {
        open(capture());
        brushStroke(150);
        click(R.id.btn_share);
        File temp = new File(Logger.getCaptureDirectory(), "touchshot_temp.png");
        assertTrue(temp.exists());

        // A first press only warns with a toast.
        click(R.id.btn_exit);
        assertEquals(app.getString(R.string.warning_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // After 3.1 s the window has closed, so this back press counts as a new first press.
        idle(3100);
        editor.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertFalse(editor.isFinishing());
        // The next press comes 1 s later, inside the window, so it finishes the editor.
        idle(1000);
        click(R.id.btn_exit);
        assertTrue(editor.isFinishing());
        // Destroying the editor removes the temp file and sends the restartmain broadcast last.
        controller.destroy();
        assertFalse(temp.exists());
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.jallanex.utils.takescreen.restartmain", last.getAction());
    }
}
