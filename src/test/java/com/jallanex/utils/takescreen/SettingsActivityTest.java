/*
 * Robolectric tests of the settings screen. Each opens SettingsActivity, finds its
 * PreferenceFragment, taps list rows and then the entries or buttons of the dialog that opens. It
 * then checks what landed in the "prefs" store and in each preference's summary. Several tests
 * check that dialog settings are written on the positive button only and left unwritten on the
 * negative one. One test follows a chosen capture quality through a CaptureFlow capture to the
 * saved file's extension. Another checks that the show-touches row toasts an error or starts
 * developer settings, depending on whether that intent resolves.
 */
package com.jallanex.utils.takescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallanex.util.takescreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); summary() and tap() dereference it, so every test must call open() first.
     */
    private PreferenceFragment fragment;

    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private void idle() {
        // Clicks and dialog updates post work to the main looper; idling runs it so the next step
        // sees the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is added through a transaction that runs on the looper, so without this
        // idle findFragmentById can return null.
        idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private CharSequence summary(String key) {
        return fragment.findPreference(key).getSummary();
    }

    /** Taps the preference's row in the settings list. */
    private void tap(String key) {
        // Finds the row by preference key, not by position, and throws if no row in the adapter
        // has that key.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the list preference, then the entry at index in its dialog. */
    private void choose(String key, int index) {
        tap(key);
        // ListPreference dialogs are framework AlertDialogs, while dialog() casts to the support
        // AlertDialog. Using the wrong helper throws ClassCastException.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(index);
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Taps a row of a checkbox list dialog (capture method, notice, record method). */
    private void toggleRow(int position) {
        // ListView.getChildAt counts only rows that have views on screen, so position must be a
        // row the dialog is showing.
        ListView list = (ListView) dialog().findViewById(R.id.listview);
        list.getChildAt(position).performClick();
    }

    @Test
    public void aQualityChosenHereIsWhatTheCaptureUses() {
        // A throwaway CaptureFlow is used only to reach its prefs and point the save location at
        // the capture directory before the capture below.
        new CaptureFlow().prefs().edit().putString("save_file_location", Logger.getCaptureDirectory()).commit();
        open();
        // Entry index 3 is stored as the int 3 and shown as "PNG"; run type 0 below then must save
        // a .png file.
        choose("capture_quality", 3);
        assertEquals(3, prefs().getInt("capture_quality", -1));
        assertEquals("PNG", summary("capture_quality"));

        CaptureFlow flow = new CaptureFlow();
        flow.start(0).consent(Activity.RESULT_OK);
        flow.click(R.id.btn_take);
        flow.idle(1000);
        assertTrue(flow.savedFiles()[0].getName().endsWith(".png"));
    }

    @Test
    public void listsAndTheSwitchStoreTheirValueAndShowTheirSummary() {
        open();
        choose("capture_area", 2);
        choose("record_resolution", 1);
        choose("record_bit_rate", 4);
        choose("record_frame_rate", 3);
        choose("stop_button_position", 4);
        tap("record_audio");
        assertEquals(2, prefs().getInt("capture_area", -1));
        // Each list stores the tapped entry's index as an int and shows that entry's text as its
        // summary.
        assertEquals("Without soft keys", summary("capture_area"));
        assertEquals(1, prefs().getInt("record_resolution", -1));
        assertEquals("720 x 1280", summary("record_resolution"));
        assertEquals(4, prefs().getInt("record_bit_rate", -1));
        assertEquals("5 Mbps", summary("record_bit_rate"));
        assertEquals(3, prefs().getInt("record_frame_rate", -1));
        assertEquals("24 fps", summary("record_frame_rate"));
        assertEquals(4, prefs().getInt("stop_button_position", -1));
        assertEquals("Bottom right", summary("stop_button_position"));
        assertTrue(prefs().getBoolean("record_audio", false));
    }

    @Test
    public void saveLocationDefaultAndExternal() {
        open();
        // Index 1 stores the external storage path itself and puts it in the summary; index 0
        // switches back to the capture directory.
        choose("save_location_index", 1);
        assertEquals(1, prefs().getInt("save_location_index", -1));
        assertEquals(Logger.getStoragePath(), prefs().getString("save_file_location", null));
        assertEquals("External storage : " + Logger.getStoragePath(), summary("save_location_index"));
        choose("save_location_index", 0);
        assertEquals(0, prefs().getInt("save_location_index", -1));
        assertEquals(Logger.getCaptureDirectory(), prefs().getString("save_file_location", null));
    }

    @Test
    public void folderDialogBrowsesFromRootAndStoresOnOkOnly() {
        open();
        // Index 2 opens a folder browser rooted at "/". Its list has no "../" row there, and every
        // name ends in "/". The test needs a tmp folder under the host's root.
        choose("save_location_index", 2);
        TextView path = (TextView) dialog().findViewById(R.id.path);
        assertEquals("Selected path: /", path.getText().toString());
        ListView rows = (ListView) dialog().findViewById(android.R.id.list);
        int tmp = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String name = ((TextView) row.findViewById(R.id.folder_name)).getText().toString();
            assertTrue(name.endsWith("/"));
            assertFalse("../".equals(name));
            if ("tmp/".equals(name)) {
                tmp = i;
            }
        }
        rows.performItemClick(rows, tmp, 0);
        assertEquals("Selected path: /tmp", path.getText().toString());
        // Inside a folder, row 0 is "/" and row 1 is "../".
        assertEquals("/", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.folder_name)).getText());
        assertEquals("../", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.folder_name)).getText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, prefs().getInt("save_location_index", -1));
        assertEquals("/tmp", prefs().getString("save_file_location", null));
        assertEquals("Choose folder : /tmp", summary("save_location_index"));

        choose("save_location_index", 2);
        rows = (ListView) dialog().findViewById(android.R.id.list);
        // Selecting a row and then cancelling must leave the stored /tmp as it was.
        rows.performItemClick(rows, 0, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("/tmp", prefs().getString("save_file_location", null));
    }

    @Test
    public void widgetDialogStoresOnOkOnly() {
        open();
        tap("widget_settings");
        ((SeekBar) dialog().findViewById(R.id.widget_transparency_seekbar)).setProgress(60);
        ((SeekBar) dialog().findViewById(R.id.widget_size_seekbar)).setProgress(20);
        // The preview's alpha follows the transparency bar before any button is pressed, as
        // Logger.percentToScale(60).
        assertEquals(Logger.percentToScale(60), dialog().findViewById(R.id.ticker).getAlpha(), 0.001f);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling must not write the key at all, not just leave a default value.
        assertFalse(prefs().contains("widget_transparency"));

        tap("widget_settings");
        ((SeekBar) dialog().findViewById(R.id.widget_transparency_seekbar)).setProgress(60);
        ((SeekBar) dialog().findViewById(R.id.widget_size_seekbar)).setProgress(20);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, prefs().getInt("widget_transparency", -1));
        assertEquals(20, prefs().getInt("widget_size", -1));
    }

    @Test
    public void methodAndNoticeDialogsStoreOnOkOnly() {
        open();
        tap("capture_method");
        // From the defaults, toggling rows 1 and 2 turns capture_overlay off and capture_shake on.
        toggleRow(1);
        toggleRow(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("capture_overlay", true));
        assertTrue(prefs().getBoolean("capture_shake", false));
        assertEquals("Notification/Shake", summary("capture_method"));

        tap("capture_notice");
        // The first toggle is cancelled, so the summary must still read as before; only the
        // second, confirmed round changes it.
        toggleRow(0);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().contains("show_result_popup"));
        assertEquals("Popup/Vibration", summary("capture_notice"));
        tap("capture_notice");
        toggleRow(0);
        toggleRow(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("show_result_popup", true));
        assertTrue(prefs().getBoolean("saved_info_display", false));
        assertEquals("Toast/Vibration", summary("capture_notice"));

        tap("record_method");
        // Toggling row 1 turns record_overlay off, leaving "Notification" as the summary.
        toggleRow(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("record_overlay", true));
        assertEquals("Notification", summary("record_method"));
    }

    @Test
    public void showTouchesOpensDeveloperSettingsOrSaysItCannot() {
        open();
        tap("show_touches");
        // The developer-settings intent does not resolve yet, so tapping shows the error toast.
        assertEquals(app.getString(R.string.show_touches_error), ShadowToast.getTextOfLatestToast());

        ResolveInfo developer = new ResolveInfo();
        developer.activityInfo = new ActivityInfo();
        developer.activityInfo.packageName = "com.android.settings";
        developer.activityInfo.name = "DevelopmentSettings";
        // Once a resolver entry exists for that action, the same tap must start it instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), developer);
        tap("show_touches");
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
