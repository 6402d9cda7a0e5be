package com.jallanex.utils.takescreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jallanex.util.takescreen.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Drives the capture service as a user does: the launcher, the consent, the widget, the notification. */
class CaptureFlow {

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<CapService> service;

    SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** MainActivity's capture (typeRun 0) or record (1) button, help skipped, then the service starts. */
    CaptureFlow start(int typeRun) {
        prefs().edit().putBoolean("not_again_show_help_capture", true)
                .putBoolean("not_again_show_help_record", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(typeRun == 0 ? R.id.btn_capture : R.id.btn_record).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(CapService.class, intent).create().startCommand(0, 1);
        idle(300);
        return this;
    }

    /** The host's consent screen answers the request GetMediaProjectionActivity makes. */
    CaptureFlow consent(int resultCode) {
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(GetMediaProjectionActivity.class.getName(), consent.getComponent().getClassName());
        GetMediaProjectionActivity activity = Robolectric.buildActivity(GetMediaProjectionActivity.class, consent).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent());
        idle(300);
        return this;
    }

    List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The overlay window holding the view with this id, or null. */
    View overlay(int id) {
        for (View view : overlays()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    void click(int id) {
        overlay(id).findViewById(id).performClick();
    }

    /** Taps a button of the service's notification: the notification's view, as the host shows it. */
    void clickNotification(int id) {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        ViewGroup parent = new FrameLayout(app);
        View view = notification.contentView.apply(app, parent);
        view.findViewById(id).performClick();
    }

    /** How many files were handed to the media scanner: one a saved capture or recording. */
    int scans() {
        int scans = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) {
                scans++;
            }
        }
        return scans;
    }

    File[] savedFiles() {
        File[] files = new File(Logger.getCaptureDirectory()).listFiles();
        return files == null ? new File[0] : files;
    }
}
