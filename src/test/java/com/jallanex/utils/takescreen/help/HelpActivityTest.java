/*
 * Robolectric tests for the help pager. The "help_type" extra picks its pages: type 0 has three
 * pages with dot indicators, and types 1 and 2 have one page each with the indicators hidden. The
 * checkbox stores a "not again" flag for the shown page in the "prefs" shared preferences. New
 * activities read that flag back into the checkbox, and the exit button finishes with RESULT_OK.
 */
package com.jallanex.utils.takescreen.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private HelpActivity open(int type) {
        Intent intent = new Intent(app, HelpActivity.class).putExtra("help_type", type);
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    /**
     * Robolectric's drawable shadow gives the resource id the indicator was inflated from, which
     * tells dot_on from dot_off.
     */
    private static int indicator(HelpActivity help, int id) {
        return shadowOf(((ImageView) help.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesIndicatorsAndAFlagPerPageThenExit() {
        HelpActivity help = open(0);
        ViewPager pager = (ViewPager) help.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals(R.drawable.dot_on, indicator(help, R.id.third_indicator));
        assertEquals(R.drawable.dot_off, indicator(help, R.id.first_indicator));
        // A click on the third page of type 0 sets only that page's image-edit flag, not the
        // capture flag.
        help.findViewById(R.id.btn_checkbox).performClick();
        assertTrue(prefs().getBoolean("not_again_show_help_image_edit", false));
        assertFalse(prefs().getBoolean("not_again_show_help_capture", false));
        pager.setCurrentItem(0);
        // Back on the first page the checkbox shows that page's flag, which was not set.
        assertFalse(((CheckBox) help.findViewById(R.id.btn_checkbox)).isChecked());

        help.findViewById(R.id.btn_exit).performClick();
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
    }

    @Test
    public void aSingleTypeHasNoIndicatorsAndItsOwnFlag() {
        HelpActivity help = open(1);
        assertEquals(1, ((ViewPager) help.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, help.findViewById(R.id.layout_indicator).getVisibility());
        help.findViewById(R.id.btn_checkbox).performClick();
        assertTrue(prefs().getBoolean("not_again_show_help_capture", false));
        // The preferences outlive the activity, so a new type 1 opens checked, while type 2 has
        // its own flag and opens unchecked.
        assertTrue(((CheckBox) open(1).findViewById(R.id.btn_checkbox)).isChecked());
        assertFalse(((CheckBox) open(2).findViewById(R.id.btn_checkbox)).isChecked());
    }
}
