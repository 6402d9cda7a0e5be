/*
 * Asks the system for screen-capture consent as soon as it is created, relays the outcome as a
 * broadcast with the `mediaprojection` action, then finishes. On approval it rebroadcasts the
 * system's result `Intent` itself, restricted to this package and carrying `mp_code` plus the full
 * display width, height and density. On refusal, or for an unexpected request code, it broadcasts
 * a new `Intent` that carries only `mp_code`. If the projection service is unavailable, no request
 * is made and nothing is broadcast.
 */
package com.jallanex.utils.takescreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.Window;

public class GetMediaProjectionActivity extends Activity {

    /**
     * The display metrics are captured in `onCreate`, before the request, so they can be attached
     * to the result.
     */
    private MediaProjectionManager projectionManager;
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logError("recordtest:getmedia", "onActivityResult requestCode = " + requestCode);

        switch (requestCode) {
            // Matches the request code passed to `startActivityForResult` in `onCreate`.
            case 101:
                if (resultCode == RESULT_OK) {
                    Logger.logError("recordtest:getmedia", "onActivityResult send broadcast : " + data.toString());
                    // Reusing the result `Intent` keeps the extras the system put in it, so a
                    // receiver gets the consent data along with the added sizes.
                    data.setAction("com.jallanex.utils.takescreen.mediaprojection");
                    data.setPackage(getPackageName());
                    // Here `mp_code` is always `RESULT_OK` (-1).
                    data.putExtra("mp_code", resultCode);
                    data.putExtra("mp_width", screenWidth);
                    data.putExtra("mp_height", screenHeight);
                    data.putExtra("mp_density", screenDensity);
                    this.sendBroadcast(data);
                    finish();
                } else {
                    Logger.logError("recordtest:getmedia", "Screen Cast Permission Denied");
                    Intent intent = new Intent();
                    intent.setAction("com.jallanex.utils.takescreen.mediaprojection");
                    intent.putExtra("mp_code", resultCode);
                    this.sendBroadcast(intent);
                    finish();
                }
                break;
            default:
                Logger.logError("recordtest:getmedia", "Unknown request code: " + requestCode);
                Intent intent = new Intent();
                intent.setAction("com.jallanex.utils.takescreen.mediaprojection");
                // 0 is `RESULT_CANCELED`, so a receiver sees an unknown request the same way as a
                // refusal.
                intent.putExtra("mp_code", 0);
                this.sendBroadcast(intent);
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Logger.logDebug("recordtest:getmedia", "onCreate()");

        projectionManager = (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        Point size = new Point();
        // `getRealSize` gives the whole display, including system bars.
        this.getWindowManager().getDefaultDisplay().getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        screenDensity = this.getApplicationContext().getResources().getDisplayMetrics().densityDpi;

        if (projectionManager != null) {
            Logger.logDebug("recordtest:getmedia", "createScreenCaptureIntent !!!");
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 101);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        projectionManager = null;
    }
}
