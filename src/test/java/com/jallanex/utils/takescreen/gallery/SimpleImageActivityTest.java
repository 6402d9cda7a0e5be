/*
 * Robolectric tests for the gallery grid. Each test opens it with a "DIR" extra, either a folder
 * path or a document tree URI. Every test file holds a real 8x8 PNG whatever its extension, so
 * each listed entry decodes. The tests check which extensions are listed, how long and short
 * clicks select, share and delete from the toolbar menu, home and exit, the empty text, and the
 * list being rebuilt and left unselected on resume.
 */
package com.jallanex.utils.takescreen.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.jallanex.util.takescreen.R;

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
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SimpleImageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SimpleImageActivity gallery;
    /**
     * The controller is kept so that a test can pause and resume the same activity.
     */
    private ActivityController<SimpleImageActivity> controller;
    private File dir;

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * PNG bytes are written even for names ending .mp4 or .txt. Only the extension tells the
     * gallery what kind of file it is.
     */
    private File file(String name) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private void open() {
        Intent intent = new Intent(app, SimpleImageActivity.class).putExtra("DIR", dir.getPath());
        controller = Robolectric.buildActivity(SimpleImageActivity.class, intent).setup();
        gallery = controller.get();
        // Waiting 300 ms lets the gallery's delayed or posted loading fill the grid before the
        // test reads it.
        idle(300);
    }

    private GridView grid() {
        return (GridView) gallery.findViewById(R.id.gridview_image);
    }

    private View cell(int position) {
        // A child index equals an adapter position only while the first item is on screen. That
        // holds for these few files.
        return grid().getChildAt(position);
    }

    private Menu menu() {
        // The menu items are read from the activity's Toolbar.
        return ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu();
    }

    private void setUpFolder() throws Exception {
        dir = new File(app.getExternalFilesDir(null), "shots");
        dir.mkdirs();
    }

    @Test
    public void listsPicturesAndVideosSelectsSharesAndDeletes() throws Exception {
        setUpFolder();
        File a = file("a.jpg");
        File b = file("b.png");
        File c = file("c.mp4");
        file("notes.txt");
        open();
        // Three entries, because .jpg, .png and .mp4 are listed while .txt is not.
        assertEquals(3, grid().getAdapter().getCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.textview_image).getVisibility());
        int videos = 0;
        for (int i = 0; i < 3; i++) {
            // The video icon must show on exactly one cell, the .mp4.
            if (cell(i).findViewById(R.id.video_icon).getVisibility() == View.VISIBLE) {
                videos++;
            }
        }
        assertEquals(1, videos);
        assertFalse(menu().findItem(R.id.action_share).isVisible());

        ImageView first = (ImageView) cell(0).findViewById(R.id.image);
        // A plain click with nothing selected leaves the cell unselected at alpha 255. A long
        // click then selects it, giving alpha 150 and a check mark.
        first.performClick();
        assertEquals(255, first.getImageAlpha());
        first.performLongClick();
        assertEquals(150, first.getImageAlpha());
        assertEquals(View.VISIBLE, cell(0).findViewById(R.id.checkMark).getVisibility());
        // The delete item appears only after the looper runs, so the menu update is posted rather
        // than immediate.
        idle(0);
        assertTrue(menu().findItem(R.id.action_delete).isVisible());
        // Once one cell is selected, a short click also selects.
        cell(1).findViewById(R.id.image).performClick();
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.checkMark).getVisibility());

        shadowOf(gallery).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Both selected files go in one ACTION_SEND_MULTIPLE intent as FileProvider URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> shared = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, shared.size());
        assertEquals("com.jallanex.util.takescreen.fileprovider", shared.get(0).getAuthority());

        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, grid().getAdapter().getCount());
        // The grid order is not fixed by the test. It checks only that exactly one of the three
        // files survived, not which one.
        assertEquals(1, (a.exists() ? 1 : 0) + (b.exists() ? 1 : 0) + (c.exists() ? 1 : 0));
        assertEquals(app.getString(R.string.removed_message), ShadowToast.getTextOfLatestToast());
        // Deleting clears the selection, so the delete item hides again.
        assertFalse(menu().findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void homeClearsTheSelectionFirstThenCloses() throws Exception {
        setUpFolder();
        file("a.jpg");
        open();
        cell(0).findViewById(R.id.image).performLongClick();
        // The first home press with a selection clears it and leaves the activity open. The alpha
        // check after idle(0) shows the cell was redrawn unselected.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertFalse(gallery.isFinishing());
        idle(0);
        assertEquals(255, ((ImageView) cell(0).findViewById(R.id.image)).getImageAlpha());
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void anEmptyFolderShowsTheEmptyTextAndExitCloses() throws Exception {
        setUpFolder();
        open();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.textview_image).getVisibility());
        // An empty folder swaps the grid for the empty text.
        assertEquals(View.GONE, grid().getVisibility());
        shadowOf(gallery).clickMenuItem(R.id.action_exit);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aDocumentTreeIsListedAndItsDocumentsDeleted() throws Exception {
        setUpFolder();
        File a = file("a.jpg");
        file("b.mp4");
        FolderDocumentsProvider.install();
        // The tree's document id is the folder's path.
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, dir.getPath());
        Intent intent = new Intent(app, SimpleImageActivity.class).putExtra("DIR", tree.toString());
        gallery = Robolectric.buildActivity(SimpleImageActivity.class, intent).setup().get();
        idle(300);
        assertEquals(2, grid().getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Long-clicking both cells selects both, so deleting empties the folder.
            cell(i).findViewById(R.id.image).performLongClick();
        }
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> shared = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Entries from a document tree are shared with the provider's own URIs, not the
        // FileProvider's.
        assertEquals(FolderDocumentsProvider.AUTHORITY, shared.get(0).getAuthority());

        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, grid().getAdapter().getCount());
        assertFalse(a.exists());
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void aResumeRebuildsTheListUnselectedAndShowsTheGridOrTheEmptyText() throws Exception {
        setUpFolder();
        File a = file("a.jpg");
        open();
        cell(0).findViewById(R.id.image).performLongClick();
        // pause then resume starts a rebuild, and the selection made just before it is gone once
        // it finishes.
        controller.pause().resume();
        // A touch before the rebuild still reaches the listed entry.
        cell(0).findViewById(R.id.image).performClick();
        idle(300);
        // After the rebuild nothing is selected, so share is hidden and a short click no longer
        // selects.
        assertFalse(menu().findItem(R.id.action_share).isVisible());
        ImageView first = (ImageView) cell(0).findViewById(R.id.image);
        first.performClick();
        assertEquals(255, first.getImageAlpha());

        a.delete();
        // Each resume checks the folder again, switching to the empty text when the last file is
        // gone and back to the grid when a file appears.
        controller.pause().resume();
        idle(300);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.textview_image).getVisibility());
        assertEquals(View.GONE, grid().getVisibility());
        file("b.png");
        controller.pause().resume();
        idle(300);
        assertEquals(View.GONE, gallery.findViewById(R.id.textview_image).getVisibility());
        assertEquals(View.VISIBLE, grid().getVisibility());
    }
}
