/*
 * Checks that GetMediaProjectionActivity asks the host for screen-capture consent with request
 * code 101 and finishes once it has an answer. It rebroadcasts that answer as the mediaprojection
 * action, limited to the app's package. answer() feeds back a result that carries a marker extra
 * and returns the last broadcast, so each test can read what was forwarded.
 */
package com.jallanex.utils.takescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetMediaProjectionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent answer(int resultCode) {
        GetMediaProjectionActivity activity = Robolectric.buildActivity(GetMediaProjectionActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        // The "consent" marker shows that the extras of the host's answer are copied into the
        // broadcast.
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().putExtra("consent", "token"));
        assertTrue(activity.isFinishing());
        return lastBroadcast();
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.jallanex.utils.takescreen.mediaprojection", last.getAction());
        return last;
    }

    @Test
    public void consentIsForwardedWithTheScreenSize() {
        Intent forwarded = answer(Activity.RESULT_OK);
        assertEquals(Activity.RESULT_OK, forwarded.getIntExtra("mp_code", 0));
        assertEquals("token", forwarded.getStringExtra("consent"));
        assertEquals(app.getPackageName(), forwarded.getPackage());
        // 320x470 at density 160 is Robolectric's default display; on approval the activity adds
        // these as mp_width, mp_height and mp_density.
        assertEquals(320, forwarded.getIntExtra("mp_width", 0));
        assertEquals(470, forwarded.getIntExtra("mp_height", 0));
        assertEquals(160, forwarded.getIntExtra("mp_density", 0));
    }

    @Test
    public void refusalCarriesOnlyTheCode() {
        Intent forwarded = answer(Activity.RESULT_CANCELED);
        assertEquals(Activity.RESULT_CANCELED, forwarded.getIntExtra("mp_code", -1));
        // A refusal forwards mp_code but no size extras.
        assertFalse(forwarded.hasExtra("mp_width"));
    }

    @Test
    public void anUnknownRequestIsReportedAsZero() {
        GetMediaProjectionActivity activity = Robolectric.buildActivity(GetMediaProjectionActivity.class).setup().get();
        // Request code 7 is not the 101 the activity uses; it still broadcasts, with mp_code 0,
        // and finishes.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
        assertEquals(0, lastBroadcast().getIntExtra("mp_code", -1));
        assertTrue(activity.isFinishing());
    }
}
