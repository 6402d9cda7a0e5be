/*
 * Tests HelpActivity's pages, page dots and its "don't show again" checkbox, whose state is stored
 * in prefs under one key per help page. It also checks that MainActivity skips the help once that
 * flag is set. open builds the activity for a help_type and idles the looper so the pager is laid
 * out. dot reads which drawable resource a page dot shows.
 */
package com.jallanex.utils.takescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.jallanex.util.takescreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private HelpActivity open(int type) {
        Intent intent = new Intent(app, HelpActivity.class).putExtra("help_type", type);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return help;
    }

    private static int dot(HelpActivity help, int id) {
        return shadowOf(((ImageView) help.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dontShowAgainMakesTheLauncherSkipTheHelp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no flag set, the capture button first opens the help for a result.
        main.findViewById(R.id.btn_capture).performClick();
        ShadowActivity.IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shown.intent).setup().get();
        help.findViewById(R.id.checkbox).performClick();
        help.findViewById(R.id.btn_exit).performClick();
        assertTrue(help.isFinishing());
        // Checking the box and exiting returns RESULT_OK to the launcher.
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_capture).performClick();
        // On a second launch the same button starts CapService directly.
        assertEquals(CapService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void typeZeroPagesThroughThreeHelpsWithDotsAndAFlagEach() {
        HelpActivity help = open(0);
        ViewPager pager = (ViewPager) help.findViewById(R.id.view_pager);
        // Type 0 has three pages, and its dots are shown.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, help.findViewById(R.id.dot_layout).getVisibility());

        pager.setCurrentItem(1);
        // Only the dot of the current page shows dot_on.
        assertEquals(R.drawable.dot_off, dot(help, R.id.dot_01));
        assertEquals(R.drawable.dot_on, dot(help, R.id.dot_02));
        help.findViewById(R.id.checkbox).performClick();
        // The box on page 1 sets only the record flag, so each page of type 0 has a flag of its
        // own.
        assertTrue(prefs().getBoolean("not_again_show_help_record", false));
        assertFalse(prefs().getBoolean("not_again_show_help_capture", false));

        pager.setCurrentItem(0);
        assertEquals(R.drawable.dot_on, dot(help, R.id.dot_01));
        // Turning the page reloads the box from that page's flag: unchecked on page 0, checked
        // again on page 1.
        assertFalse(((CheckBox) help.findViewById(R.id.checkbox)).isChecked());
        pager.setCurrentItem(1);
        assertTrue(((CheckBox) help.findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void aSingleTypeShowsOnePageWithoutDotsAndKeepsItsFlag() {
        HelpActivity help = open(3);
        // Type 3 has a single page with its dots hidden; its box sets the image_edit flag.
        assertEquals(1, ((ViewPager) help.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(View.GONE, help.findViewById(R.id.dot_layout).getVisibility());
        help.findViewById(R.id.checkbox).performClick();
        assertTrue(prefs().getBoolean("not_again_show_help_image_edit", false));

        help = open(3);
        // Reopening type 3 restores the checked state, while type 2 reads its own, unset flag.
        assertTrue(((CheckBox) help.findViewById(R.id.checkbox)).isChecked());
        help = open(2);
        assertFalse(((CheckBox) help.findViewById(R.id.checkbox)).isChecked());
    }
}
