/*
 * Robolectric tests that launch the main screen through the package's launcher intent and check
 * where each of its buttons leads. Capture, record and image-edit clicks must first open the help
 * screen for a result, with help_type 1, 2 or 3. Only an OK result then starts CapService or the
 * image editor, and stored "not again" flags skip the help. Every test shares the private "prefs"
 * store, so any seeding has to be committed before launch() runs. The launcher test also draws the
 * window to a PNG under target/screens.
 */
package com.jallanex.utils.takescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jallanex.util.takescreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric gives each test a fresh application, so preferences written in one test are not
     * seen by the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private MainActivity launch() {
        // Resolving the package's launch intent, instead of naming MainActivity, also checks that
        // the manifest makes MainActivity the entry point; the assertion below fails otherwise.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the view tree is attached and laid
        // out before a test reads texts or draws it.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Depth-first walk in child order; Buttons are TextViews, so their labels count too.
     * Visibility is checked on each view alone, so a visible child inside a hidden parent is still
     * collected.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** The start: what the launcher shows, printed and drawn to app/target/screens/launcher.png. */
    @Test
    public void startsFromLauncherWithSixButtons() throws Exception {
        MainActivity activity = launch();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("Launcher screen: " + texts);
        // Every visible TextView counts, not only buttons, so a visible label added to the layout
        // changes this count.
        assertEquals(6, texts.size());
        assertEquals("Capture", ((Button) activity.findViewById(R.id.btn_capture)).getText().toString());

        // Uses the decor view's laid-out size; createBitmap throws if either side is zero, so this
        // depends on setup() having laid out the window.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative, so it resolves against the JVM's working directory; mkdirs() is
        // harmless when the folder already exists.
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "launcher.png"));
        // The quality argument has no effect on PNG, which is lossless.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void captureRecordAndEditShowTheirHelpFirstThenGoOn() {
        // The index drives the expectations: button i must send help_type i + 1, and the two
        // service buttons send type_run i (0 for capture, 1 for record).
        int[] buttons = {R.id.btn_capture, R.id.btn_record, R.id.btn_edit_image};
        for (int i = 0; i < buttons.length; i++) {
            // Launches a fresh activity each round, because the capture and record paths finish
            // the activity they ran in.
            MainActivity activity = launch();
            ShadowActivity shadow = shadowOf(activity);
            activity.findViewById(buttons[i]).performClick();

            ShadowActivity.IntentForResult help = shadow.getNextStartedActivityForResult();
            assertEquals(HelpActivity.class.getName(), help.intent.getComponent().getClassName());
            assertEquals(i + 1, help.intent.getIntExtra("help_type", 0));

            // Returns OK as the help screen's result; that result is what must release the
            // follow-up action.
            shadow.receiveResult(help.intent, Activity.RESULT_OK, null);
            if (i < 2) {
                Intent service = shadowOf(activity.getApplication()).getNextStartedService();
                assertEquals(CapService.class.getName(), service.getComponent().getClassName());
                assertEquals(i, service.getIntExtra("type_run", -1));
                assertTrue(activity.isFinishing());
            } else {
                Intent editor = shadow.getNextStartedActivity();
                assertEquals(EditImageActivity.class.getName(), editor.getComponent().getClassName());
                // The editor opens with no image Uri, so it starts empty.
                assertFalse(editor.hasExtra("edit_image_uri"));
            }
        }
    }

    @Test
    public void setHelpFlagsSkipTheHelp() {
        // commit() writes synchronously, so the flags are in place before the activity reads them
        // on launch.
        prefs().edit().putBoolean("not_again_show_help_capture", true)
                .putBoolean("not_again_show_help_record", true)
                .putBoolean("not_again_show_help_image_edit", true).commit();

        MainActivity activity = launch();
        activity.findViewById(R.id.btn_record).performClick();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // With the flag set, record must start the service straight away with type_run 1. Had help
        // been shown instead, no service would be queued and this line would fail.
        assertEquals(1, service.getIntExtra("type_run", -1));

        activity = launch();
        activity.findViewById(R.id.btn_edit_image).performClick();
        assertEquals(EditImageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraSettingsAndHelpOpenTheirScreens() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btn_camera).performClick();
        // getNextStartedActivity takes intents off a queue, so each check sees only the intent
        // started by the click just before it.
        assertEquals(CameraActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_help).performClick();
        Intent help = shadow.getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The plain help button sends help_type 0 and is started directly, not for a result.
        assertEquals(0, help.getIntExtra("help_type", -1));
    }

    @Test
    public void defaultSaveLocationIsStoredOnceAndAnExistingOneKept() {
        launch();
        // The first launch on empty prefs must store the capture directory with index 0.
        assertEquals(Logger.getCaptureDirectory(), prefs().getString("save_file_location", null));
        assertEquals(0, prefs().getInt("save_location_index", -1));

        // Seeds a non-default location and index; the second launch must keep both rather than
        // reset them.
        prefs().edit().putString("save_file_location", "/sdcard/Other").putInt("save_location_index", 2).commit();
        launch();
        assertEquals("/sdcard/Other", prefs().getString("save_file_location", null));
        assertEquals(2, prefs().getInt("save_location_index", -1));
    }
}
