package com.jallanex.utils.takescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.jallanex.util.takescreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CapServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void captureFromWidgetSavesTheScreen() throws Exception {
        app.getSharedPreferences("prefs", 0).edit().putBoolean("not_again_show_help_capture", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_capture).performClick();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        ServiceController<CapService> service = Robolectric.buildService(CapService.class, serviceIntent).create().startCommand(0, 1);
        idle(300);
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(GetMediaProjectionActivity.class.getName(), consent.getComponent().getClassName());
        GetMediaProjectionActivity gm = Robolectric.buildActivity(GetMediaProjectionActivity.class, consent).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(gm).getNextStartedActivityForResult();
        shadowOf(gm).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle(300);
        System.out.println("overlays: " + overlays());
        View widget = overlays().get(overlays().size() - 1);
        widget.findViewById(R.id.btn_take).performClick();
        idle(1000);
        File dir = new File(Logger.getCaptureDirectory());
        File[] files = dir.listFiles();
        System.out.println(java.util.Arrays.toString(files));
        assertEquals(1, files.length);
        Bitmap shot = BitmapFactory.decodeFile(files[0].getPath());
        assertNotNull(shot);
        System.out.println(shot.getWidth() + "x" + shot.getHeight());
        java.nio.file.Files.copy(files[0].toPath(), new File("target/screens/capture.jpg").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
