/*
 * Shows a full-screen camera preview, then hands off to a capture service and closes when told to.
 * onCreate hides the system bars, registers a receiver for a custom stop action and for screen
 * on/off broadcasts, builds the preview on the TextureView, and queues message 3, which starts the
 * service one second later. The stop broadcast queues message 2, which finishes the activity
 * through CameraHandler. onDestroy drops any queued messages, releases the preview and unregisters
 * the receiver. onResume resumes the preview, and a granted camera permission result rebuilds and
 * starts it.
 */
package com.jallanex.utils.takescreen.capture;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import camera.CameraPreview;
import com.jallanex.util.takescreen.R;
import com.jallanex.utils.takescreen.CapService;
import com.jallanex.utils.takescreen.Logger;

public class CameraActivity extends Activity {

    /**
     * Same object as this; passed as the context when the preview is rebuilt in
     * onRequestPermissionsResult.
     */
    Activity activity = this;
    private TextureView previewView;
    private CameraPreview preview;
    private View decorView;
    /**
     * System UI visibility bits computed once in onCreate and applied again each time the window
     * regains focus.
     */
    private int uiFlags;
    /**
     * Non-null once registered; registerReceivers checks it so a second call does not register
     * twice.
     */
    private BroadcastReceiver receiver;

    /**
     * Created in onCreate; carries the delayed start (3) and finish (2) messages to CameraHandler.
     */
    private CameraHandler handler;


    private void registerReceivers() {
        if (receiver != null)
            return; // Already registered

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jallanex.utils.takescreen.stopservice");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        Logger.logInfo("TakeScreen:cameramain", "registerReceiver");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logDebug("TakeScreen:cameramain", "broadcast Receiver " + intent.getAction());

                // The stop action only queues a finish 100 ms later, and is dropped while the
                // handler is null. Screen broadcasts are only logged.
                if (intent.getAction().equals("com.jallanex.utils.takescreen.stopservice")) {

                    // 2: finish the activity
                    if (handler != null)
                        handler.sendEmptyMessageDelayed(2, 100);
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Logger.logError("TakeScreen:cameramain", "rcv ACTION_SCREEN_OFF");
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) || intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Logger.logError("TakeScreen:cameramain", "rcv ACTION_USER_PRESENT ACTION_SCREEN_ON");
                }
            }
        };

        // From Android 13 an export flag can be given. Not exported means the custom stop action
        // is only received from this app, while system screen broadcasts still arrive. Before
        // that, senders need the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Mapped Android 13
            // RECEIVER_NOT_EXPORTED = 4
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The null scheduler makes onReceive run on the main thread, the same thread as the
            // handler.
            registerReceiver(receiver, filter, com.jallanex.utils.takescreen.Manifest.permission.COMMAND, null);
        }
    }

    /**
     * Runs from CameraHandler when message 3 arrives, one second after onCreate; type_run is set
     * to 0 in the start intent.
     */
    public void startCameraCapService() {
        Logger.logWarning("TakeScreen:cameramain", "startCameraCapService");
        Intent cameraCapIntent = new Intent(CameraActivity.this, CapService.class);
        cameraCapIntent.putExtra("type_run", 0);
        startService(cameraCapIntent);
    }

    protected void unregisterReceivers() {
        if (receiver != null) {
            // Guarded because unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            unregisterReceiver(receiver);
        }
    } // unregisterReceivers()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);

        decorView = getWindow().getDecorView();
        // Adds fullscreen and hide-navigation to the current flags; the sticky immersive bit below
        // lets bars that are swiped in hide again by themselves.
        uiFlags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        registerReceivers();
        previewView = findViewById(R.id.previewView);
        preview = new CameraPreview(this, previewView);

        // Must exist before message 3 is sent below and before the stop broadcast can queue
        // message 2.
        handler = new CameraHandler(this);

        // 3: start the camera capture service
        handler.sendEmptyMessageDelayed(3, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen starts no capture service and finishes nothing.
        handler.removeCallbacksAndMessages(null);
        preview.release();
        unregisterReceivers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logInfo("TakeScreen:cameramain", "onPause");


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // permissions and grantResults are parallel arrays, so index i pairs a permission with its
        // result; only the CAMERA entry of request code 1 is acted on.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                int result = grantResults[i];
                // Check if the only required permission has been granted
                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // Camera permission has been granted, preview can be displayed
                        previewView = (TextureView) findViewById(R.id.previewView);
                        // From here on, onResume and onDestroy work on this new preview.
                        preview = new CameraPreview(activity, previewView);
                        preview.start();
                        Logger.logTrace("TakeScreen:cameramain", "mPreview set");
                    } else {
                        Toast.makeText(this, "Should have camera permission to run", Toast.LENGTH_LONG).show();
                        // Without camera access the activity closes; onDestroy then releases the
                        // preview and unregisters the receiver.
                        finish();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo("TakeScreen:cameramain", "onResume");

        preview.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            Logger.logError("TakeScreen:cameramain", "onWindowFocusChanged");
            // Applied on each focus gain so the bars are hidden again once the window is back in
            // front.
            decorView.setSystemUiVisibility(uiFlags);
        }
    }

    /**
     * Holds the activity through a WeakReference so queued delayed messages do not keep a
     * destroyed activity in memory.
     */
    static class CameraHandler extends Handler {

        private final WeakReference activityRef;

        CameraHandler(CameraActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraActivity activity = (CameraActivity) activityRef.get();

            switch (msg.what) {
                case 3: // start the camera capture service
                    activity.startCameraCapService();
                    break;
                case 2: // finish
                    Logger.logWarning("TakeScreen:cameramain", "handleMessage HANDLE_FINISH");
                    activity.finish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
