/*
 * Runs a foreground service that takes screenshots and screen recordings through MediaProjection,
 * driven by a floating overlay widget, notification buttons, broadcasts and an optional shake
 * gesture. onStartCommand shows the notification and, through ServiceHandler, launches the
 * permission activity; the projection broadcast then supplies the display size and density, checks
 * storage, schedules the widget and obtains the projection. A capture sets captureRequested and
 * builds a virtual display feeding an ImageReader, whose ImageSaver writes one frame and then
 * queues the teardown step. A recording starts a recorder thread chosen by API level, and
 * onCaptureFinished restores the widget and releases the display. Almost every step is chained
 * through delayed ServiceHandler messages, which share the service's fields on the main thread.
 */
package com.jallanex.utils.takescreen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jallanex.util.takescreen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CapService extends Service implements View.OnClickListener, View.OnTouchListener {

    private final IBinder binder = new LocalBinder();
    private WindowManager windowManager;
    private ServiceHandler handler;
    private UiHandler mainHandler;
    private BroadcastReceiver receiver;
    private View widgetView;
    private View actionView;
    private View waitingView;
    private WindowManager.LayoutParams widgetLayoutParams;
    private MediaProjectionManager projectionManager;

    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    /**
     * Crop mode read in loadSettings: 0 keeps the full screen, 1 crops the status bar, 2 crops the
     * soft keys, 3 crops both.
     */
    private int captureArea;
    /**
     * Below 3 selects JPEG, otherwise PNG; 1 and 2 lower the JPEG quality to 90 and 80, and any
     * other value gives 100.
     */
    private int captureQuality;
    private int recordResolution;
    private int recordBitRate;
    private int recordFrameRate;
    private boolean savedInfoDisplay;
    private boolean recordAudio;

    private int stopButtonPosition;
    /**
     * Cleared by startRecord and set again by message 1 one second later, so a stop tap arriving
     * right after start is ignored.
     */
    private boolean recordStoppable = true;
    /**
     * Cleared by onCaptureFinished and restored by message 20 a second later, which blocks a new
     * recording while the old one is being torn down.
     */
    private boolean canRecord = true;
    private boolean useDefaultSave = false;
    private String saveLocation = "";
    /**
     * Set by message 0 and cleared by ImageSaver on the first frame it saves, so each request
     * writes exactly one file while later frames are just closed.
     */
    private Boolean captureRequested = false;
    private int state = 0;
    /**
     * A saved value of -10000 means no position was stored, and showWidgetView then leaves the
     * window manager's default placement.
     */
    private int captureX;
    private int captureY;
    private int recordX;
    private int recordY;
    private int widgetAlpha;
    private int widgetSizeSetting;
    private int widgetSizePx;
    private float widgetAlphaFactor;
    private int baseSizePx;
    private int captureType;
    private SharedPreferences prefs;
    private ImageReader imageReader;
    private File outputFile;
    private String resultMessage;
    private Context appContext;
    private StopListener stopListener;
    /**
     * Routes message 2 to the image editor instead of the main activity, and makes message 4
     * finish the service rather than show the result popup.
     */
    private Boolean drawAfterCapture = false;

    private MediaRecordThread legacyRecorder;
    private ScreenRecordThread screenRecorder;
    /**
     * Set in showWidgetView: 1 on Android M and later selects ScreenRecordThread, 0 selects
     * MediaRecordThread.
     */
    private int recorderMode = 0;
    private boolean captureOverlay;
    private boolean recordOverlay;
    /**
     * Widget position saved by startRecord before it moves the widget to a corner, restored by
     * onCaptureFinished.
     */
    private int prevWidgetX;
    private int prevWidgetY;

    /**
     * Raw screen coordinates of the previous touch event; downRawX and downRawY keep the
     * ACTION_DOWN point.
     */
    private int lastRawX;
    private int lastRawY;
    private boolean touchMoved = false;

    private int downRawX;
    private int downRawY;

    private NotificationHelper notificationHelper;
    private boolean controlsVisible = true;
    private InterstitialAd interstitialAd;

    private boolean shakeEnabled;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ShakeDetector shakeDetector;
    /**
     * Shake latch: false between a detected shake and message 9 two seconds later.
     */
    private boolean shakeReady = true;

    private boolean actionViewShown = false;
    private boolean showResultPopup = false;
    private Uri lastSavedUri;
    /**
     * Tracks screen off and on broadcasts; startCapture does nothing while it is true.
     */
    private boolean screenOff = false;
    private boolean captureVibe = false;
    private Vibrator vibrator;

    /**
     * Seconds remaining in the recording countdown, decremented by message 11.
     */
    private int countdown = 0;
    private ProgressWheel waitingWheel;
    private boolean waitingShown = false;

    /**
     * Capture size in pixels from the projection broadcast; onConfigurationChanged swaps the two
     * values so they follow the orientation.
     */
    private int width;
    private int height;
    private int density;
    /**
     * Pixel heights cropped from portrait captures; loadSettings zeroes one or both depending on
     * captureArea.
     */
    private int softKeyHeight;
    private int statusBarHeight;
    private int orientation;

    private FirebaseAnalytics analytics;

    /**
     * The null check makes this harmless when onDestroy runs before the receiver was registered.
     */
    private void unregisterCommandReceiver() {
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    /**
     * applyDimension multiplies by the display density, so on a density of 3.0 the status bar's 24
     * dp becomes 72 px.
     */
    public float dpToPixel(int dp) {
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, appContext.getResources().getDisplayMetrics());
        Logger.logWarning("TakeScreen:service", "DpToPixel dp = " + dp + ", pixel = " + px);
        return px;
    }

    /**
     * Shows a numbered wheel in place of the widget and counts down through message 11: countdown
     * 2 shows "2", one second later it becomes 1 and shows "1", and one second after that it hits
     * 0, removes the wheel and calls startRecord, about two seconds in total.
     */
    private void showRecordCountdown() {
        removeWidgetView();
        waitingShown = true;
        countdown = 2;
        waitingView = View.inflate(appContext, R.layout.record_waiting_layout, null);
        waitingWheel = (ProgressWheel) waitingView.findViewById(R.id.waiting_wheel);
        Logger.logInfo("TakeScreen:service", "showRecordWaitingView");

        widgetLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        windowManager.addView(waitingView, widgetLayoutParams);
        waitingView.setAlpha(1.0f);
        waitingWheel.reset();
        waitingWheel.setText(countdown + "");
        waitingWheel.spin();
        handler.sendEmptyMessageDelayed(11, 1000);
    }

    /**
     * Replaces the widget with a popup showing the saved image; the popup's buttons are handled in
     * onClick, which dismisses it and schedules the widget again.
     */
    private void showActionView(Uri file_uri) {
        removeWidgetView();
        actionViewShown = true;
        actionView = View.inflate(appContext, R.layout.capture_action_layout, null);
        ImageView img = (ImageView) actionView.findViewById(R.id.capture_action_image);
        // The whole file is decoded at full size; if opening or decoding fails the popup still
        // appears with an empty image.
        try {
            InputStream in = getContentResolver().openInputStream(file_uri);
            Bitmap bm = BitmapFactory.decodeStream(in);
            in.close();
            img.setImageBitmap(bm);
        } catch (Exception ignored) {
        }
        Logger.logInfo("TakeScreen:service", "showCaptureActionView");
        widgetLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(actionView, widgetLayoutParams);

        int[] ids = {R.id.btn_action_share, R.id.btn_action_edit, R.id.btn_action_other,
                R.id.btn_action_close, R.id.check_not_show_again};

        for (int id : ids) {
            actionView.findViewById(id).setOnClickListener(this);
        }

        CheckBox checkNotShowAgain = (CheckBox) actionView.findViewById(R.id.check_not_show_again);
        // Checking the box turns showResultPopup off and persists it, so later captures skip the
        // popup; unchecking turns it back on.
        checkNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.logDebug("TakeScreen:service", "checked changed = " + isChecked);
                showResultPopup = !isChecked;
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("show_result_popup", showResultPopup);
                edit.apply();
            }
        });
        actionView.setAlpha(1.0f);
    }

    /**
     * Ends a recording or cancels its countdown; force_stop is true only when the recorder thread
     * reported its own stop through message 8, and then the file is reported as an encoder error
     * instead of being scanned.
     */
    private void onCaptureFinished(boolean force_stop) {
        canRecord = false;
        if (waitingShown) {
            sendShowWidgetView();
            waitingShown = false;
        }
        // A stop during the countdown cancels it: no recording has started, so there is nothing
        // to stop or save.
        if (waitingView != null) {
            handler.removeMessages(11);
            removeWaitingView();
            handler.sendEmptyMessageDelayed(20, 1000);
            showForegroundNotification(0);
            return;
        }
        // Undoes what startRecord did to the widget: shows the normal buttons, hides stop, moves
        // it back to prevWidgetX and prevWidgetY, stops the blinking and fades the ticker
        // background back in.
        if (widgetView != null) {
            ImageButton btn_take = (ImageButton) widgetView.findViewById(R.id.btn_take);
            ImageButton btn_exit = (ImageButton) widgetView.findViewById(R.id.btn_exit);
            ImageButton btn_stop = (ImageButton) widgetView.findViewById(R.id.btn_stop);
            ImageButton btn_move = (ImageButton) widgetView.findViewById(R.id.btn_move);
            FrameLayout ticker = (FrameLayout) widgetView.findViewById(R.id.ticker);

            if (btn_take != null) {
                btn_take.setVisibility(View.VISIBLE);
            }
            if (btn_exit != null)
                btn_exit.setVisibility(View.VISIBLE);
            if (btn_stop != null)
                btn_stop.setVisibility(View.GONE);
            if (btn_move != null) {
                btn_move.setVisibility(View.VISIBLE);
            }
            if (ticker != null)
                ticker.setBackgroundResource(R.drawable.frame_background);

            widgetLayoutParams.x = prevWidgetX;
            widgetLayoutParams.y = prevWidgetY;
            windowManager.updateViewLayout(widgetView, widgetLayoutParams);

            LinearLayout base_layout = (LinearLayout) widgetView.findViewById(R.id.base_layout);
            if (base_layout != null) {
                base_layout.clearAnimation();
            }

            widgetView.setAlpha(widgetAlphaFactor);

            TransitionDrawable td = (TransitionDrawable) ticker.getBackground();
            td.startTransition(700);
        }

        // In mode 1 a forced stop came from the recorder thread itself, so quit is only called for
        // a user-requested stop.
        if (recorderMode == 0) {
            if (legacyRecorder != null)
                legacyRecorder.quit();
        } else if (!force_stop && screenRecorder != null) {
            screenRecorder.quit();
        }

        if (force_stop) {
            Toast.makeText(appContext, getString(R.string.encoder_error) + " " + outputFile.toString(), Toast.LENGTH_SHORT).show();
        } else {
            // Asking the media scanner to index the file lets gallery apps see the new video.
            lastSavedUri = Uri.fromFile(outputFile);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, lastSavedUri)); // broadcast latest mp4 info
            Toast.makeText(appContext, getString(R.string.saved) + " " + outputFile.toString(), Toast.LENGTH_SHORT).show();
        }

        // Message 20 re-enables recording and releases the virtual display after one second.
        handler.sendEmptyMessageDelayed(20, 1000);
        showForegroundNotification(0);
    }

    /**
     * Replaces the foreground notification; type is the phase, 0 for ready and 1 for recording,
     * while captureType selects the capture or record layout.
     */
    private void showForegroundNotification(int type) {
        if (notificationHelper != null) {
            notificationHelper.hideNotification();
            notificationHelper = null;
        }
        String message = getString(R.string.tab_to_exit);
        notificationHelper = new NotificationHelper(getString(R.string.app_name), message, captureType, type);
        notificationHelper.showNotification();
    }

    /**
     * Rebuilds the ImageReader on every call so its size matches width and height, which may have
     * been swapped since the last capture; only capture mode attaches a virtual display here, as
     * the recorder threads receive mediaProjection directly.
     */
    private void createVirtualDisplay() {
        Logger.logInfo("TakeScreen:service", "createVirtualDisplay width = " + width + ", mLcdHeight = " + height + ", mType = " + captureType);
        // A missing projection or negative size ends the service with a toast instead of
        // capturing.
        if (mediaProjection == null
                || width < 0 || height < 0) {

            Toast.makeText(appContext, getString(R.string.media_handle_not_found), Toast.LENGTH_SHORT).show();
            stopSelf();
        } else {
            releaseVirtualDisplay();
            if (imageReader != null) {
                imageReader.close();
                imageReader.setOnImageAvailableListener(null, null);
                imageReader = null;
            }
            Logger.logDebug("TakeScreen:service", "createVirtualDisplay ImageReader recreate");
            // RGBA_8888 with room for two images; ImageSaver's listener runs on the main looper
            // through mainHandler.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(new ImageSaver(), mainHandler);
            if (captureType == 0) {
                Logger.logDebug("TakeScreen:service", "TYPE_CAPTURE virtual display");
                try {
                    virtualDisplay = mediaProjection.createVirtualDisplay("screencap",
                            width, height, density,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            imageReader.getSurface(), null, mainHandler);
                } catch (Exception e) {
                    Toast.makeText(appContext, getString(R.string.media_handle_not_found), Toast.LENGTH_SHORT).show();
                    stopSelf();
                }
            }
        }
    }

    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    /**
     * Closes the reader before releasing the display so no more frames are delivered, then stops
     * and clears the projection; both API branches do the same work and differ only in the log
     * text.
     */
    private void stopProjection() {
        Logger.logError("TakeScreen:service", "stopProjection");
        if (imageReader != null) {
            imageReader.close();
            imageReader.setOnImageAvailableListener(null, null);
            imageReader = null;
        }
        releaseVirtualDisplay();
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            if (mediaProjection != null) {
                Logger.logError("TakeScreen:service", "MediaProjection STOP == 21");
                mediaProjection.stop();
                mediaProjection = null;
            }
        } else {
            if (mediaProjection != null) {
                Logger.logError("TakeScreen:service", "MediaProjection STOP > 21");
                mediaProjection.stop();
                mediaProjection = null;
            }
        }
    }


    public class LocalBinder extends Binder {

    }

    /**
     * Returns null, so clients cannot bind; the service is only ever started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onClick(View v) {

        // The four popup buttons all close the popup and bring the widget back before their own
        // action below.
        if (v.getId() == R.id.btn_action_share || v.getId() == R.id.btn_action_edit || v.getId() == R.id.btn_action_other || v.getId() == R.id.btn_action_close) {
            removeActionView();
            sendShowWidgetView();
        }

        switch (v.getId()) {
            // Ignored while the popup is shown; stops the projection and, with drawAfterCapture
            // cleared, lets message 2 open the main activity and stop the service.
            case R.id.btn_exit:
                if (!actionViewShown) {
                    Logger.logInfo("TakeScreen:service", "onClick exit ");
                    stopProjection();
                    drawAfterCapture = false;
                    handler.sendEmptyMessageDelayed(2, 100);
                }
                break;

            // Returns early while the popup is shown, so the draw flag is only set when a capture
            // will actually start.
            case R.id.btn_draw:
                if (actionViewShown)
                    return;
                drawAfterCapture = true;
                // fall through: drawing starts with a capture
            case R.id.btn_take:
                if (!actionViewShown) {
                    Logger.logInfo("TakeScreen:service", "onClick take ");
                    // Capture waits 100 ms after hiding the widget; in record mode the widget
                    // starts recording at once, without the countdown used by the notification's
                    // start button.
                    if (captureType == 0) {
                        startCapture(100);
                    } else {
                        if (canRecord)
                            startRecord();
                    }
                }
                break;
            case R.id.btn_action_share:
                shareCapture();
                break;
            // Message 2 with drawAfterCapture set opens the editor on lastSavedUri and stops the
            // service.
            case R.id.btn_action_edit:
                drawAfterCapture = true;
                handler.sendEmptyMessageDelayed(2, 100);
                break;
            case R.id.btn_action_other:
                editCapture();
                break;
            case R.id.btn_stop:
                if (!actionViewShown) {
                    Logger.logInfo("TakeScreen:service", "onClick stop " + this);
                    // recordStoppable stays false for the first second after startRecord, so early
                    // taps on stop do nothing.
                    if (recordStoppable) {
                        onCaptureFinished(false);
                    }
                }
                break;
        }
    }

    /**
     * The MIME type follows the current quality setting through getCompressFormat; the chooser is
     * started through a one-shot PendingIntent sent from the service.
     */
    public void shareCapture() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (getCompressFormat() == Bitmap.CompressFormat.JPEG)
            intent.setType("image/jpeg");
        else
            intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, lastSavedUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pend = PendingIntent.getActivity(this, 101, Intent.createChooser(intent, getString(R.string.share)),
                PendingIntent.FLAG_ONE_SHOT);
        try {
            pend.send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grants the chosen editor read and write access to lastSavedUri.
     */
    public void editCapture() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(lastSavedUri, "image/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        PendingIntent pend = PendingIntent.getActivity(this, 102, Intent.createChooser(intent, null),
                PendingIntent.FLAG_ONE_SHOT);
        try {
            pend.send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps width as the larger side in landscape and the smaller in portrait: a 1080x1920
        // size becomes 1920x1080 after turning to landscape. The next createVirtualDisplay uses
        // the swapped size, and ImageSaver uses orientation to decide whether to crop.
        orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.logDebug("TakeScreen:service", "PORTRAIT");
            if (width > height)
                swapWidthHeight();
        } else {
            Logger.logDebug("TakeScreen:service", "LANDSCAPE");
            if (height > width)
                swapWidthHeight();
        }

    }

    /**
     * Settings must load first because they decide whether the shake listener is registered and
     * hold the values later steps read.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug("TakeScreen:service", "onCreate()");
        appContext = getApplicationContext();
        orientation = Configuration.ORIENTATION_PORTRAIT;

        loadSettings();
        handler = new ServiceHandler(this);
        mainHandler = new UiHandler(Looper.getMainLooper());
        registerCommandReceiver();

        shakeReady = true;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector = new ShakeDetector();
        // The first shake clears shakeReady, captures after 800 ms through message 10 and re-arms
        // after 2000 ms through message 9, so shakes within those two seconds trigger only one
        // capture.
        shakeDetector.setOnShakeListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(int count) {
                if (shakeReady) {
                    shakeReady = false;
                    handler.sendEmptyMessageDelayed(9, 2000);
                    handler.sendEmptyMessageDelayed(10, 800);
                }
            }
        });
        if (shakeEnabled)
            sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Releases the projection, receiver, notification, sensor, every overlay and any recorder,
     * tells the listener the stop did not succeed, and finally drops queued messages so no delayed
     * step runs on the destroyed service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logError("TakeScreen:service", "onDestroy");
        stopProjection();
        unregisterCommandReceiver();
        if (notificationHelper != null)
            notificationHelper.hideNotification();
        if (shakeEnabled)
            sensorManager.unregisterListener(shakeDetector);
        removeWidgetView();
        removeActionView();
        removeWaitingView();
        if (stopListener != null)
            stopListener.onStopRequested(false);
        if (recorderMode == 0) {
            if (legacyRecorder != null) {
                legacyRecorder.quit();
                legacyRecorder = null;
            }
        } else {
            if (screenRecorder != null) {
                screenRecorder.quit();
                screenRecorder = null;
            }
        }
        handler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A null intent, as on a system restart, falls back to capture mode; START_REDELIVER_INTENT
     * asks the system to redeliver the last intent if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            captureType = intent.getIntExtra("type_run", 0);
        } else
            captureType = 0;
        Logger.logInfo("TakeScreen:service", "onStartCommand type = " + captureType);
        // The foreground notification goes up immediately, and the permission request follows 200
        // ms later through message 5.
        showForegroundNotification(0);
        handler.sendEmptyMessageDelayed(5, 200);

        return START_REDELIVER_INTENT;
    }

    /**
     * Drags the widget and returns false so the touched button still gets its own click handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {

        if (!actionViewShown) {
            // These differences use the position from before this event, so the check below
            // compares the previous event with the down point.
            final int diffX = lastRawX - downRawX;
            final int diffY = lastRawY - downRawY;
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Logger.logWarning("TakeScreen:service", "onTouch ACTION_DOWN");
                    lastRawX = (int) ev.getRawX();
                    lastRawY = (int) ev.getRawY();
                    downRawX = lastRawX;
                    downRawY = lastRawY;
                    touchMoved = false;
                    break;
                case MotionEvent.ACTION_UP:
                    Logger.logWarning("TakeScreen:service", "onTouch ACTION_UP mMoved=" + touchMoved);
                    // After a real drag the new position is persisted and the release is turned
                    // into a cancel.
                    if (touchMoved) {
                        touchMoved = false;
                        savePosition();
                        // The drag's release reaches the button as a cancel: no click, no long press.
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int x = (int) ev.getRawX() - lastRawX;
                    final int y = (int) ev.getRawY() - lastRawY;
                    lastRawX = (int) ev.getRawX();
                    lastRawY = (int) ev.getRawY();

                    // Motion stays ignored until the previous event was 5 px or more from the down
                    // point on some axis: down at (100,100), moves to (103,102) and then (110,100)
                    // are both ignored, and the widget first follows on the next move, only by the
                    // deltas after that point.
                    if ((Math.abs(diffX) < 5) && (Math.abs(diffY) < 5))
                        break;
                    // Multi-finger gestures never move the widget.
                    if (ev.getPointerCount() != 1)
                        break;

                    widgetLayoutParams.x += x;
                    widgetLayoutParams.y += y;

                    if (widgetView != null)
                        windowManager.updateViewLayout(widgetView, widgetLayoutParams);
                    touchMoved = true;
                    break;
            }
        }
        return false;
    }

    /**
     * The widget is made fully transparent so it does not appear in the captured frame, and the
     * delay gives the screen time to redraw: 100 ms from the widget or shake, 1000 ms from the
     * notification so the shade can close.
     */
    public void startCapture(int delay) {
        if (!actionViewShown && !screenOff) {
            Logger.logInfo("TakeScreen:service", "startCapture ...........");
            if (widgetView != null) {
                widgetView.setAlpha(0.0f);
                windowManager.updateViewLayout(widgetView, widgetLayoutParams);
            }
            handler.sendEmptyMessageDelayed(0, delay);
        }
    }

    /**
     * Launches the activity that obtains projection consent; the receiver below handles the
     * projection broadcast that carries the result code and display metrics.
     */
    public void requestMediaProjection() {
        PendingIntent pend = PendingIntent.getActivity(this, 103, new Intent(this, GetMediaProjectionActivity.class),
                PendingIntent.FLAG_ONE_SHOT);
        try {
            pend.send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showWidgetView() {
        Logger.logInfo("TakeScreen:service", "showWidgetView");
        // The widget is skipped entirely when the overlay preference for the current mode is off.
        if ((captureType == 0 && !captureOverlay) || (captureType == 1 && !recordOverlay))
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            recorderMode = 1; //screen record
        else
            recorderMode = 0;

        widgetView = null;
        LinearLayout.LayoutParams layoutParam;
        if (captureType == 0) {
            widgetView = View.inflate(this, R.layout.capture_layout, null);

        } else {
            widgetView = View.inflate(this, R.layout.record_layout, null);
        }
        widgetView.setOnTouchListener(this);

        widgetLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);


        // Stored positions are offsets of the widget's centre from the screen centre, the same
        // values savePosition writes.
        if (captureType == 0) {
            if (captureX != -10000) {
                widgetLayoutParams.x = captureX;
                widgetLayoutParams.y = captureY;
            }
        } else {
            if (recordX != -10000) {
                widgetLayoutParams.x = recordX;
                widgetLayoutParams.y = recordY;
            }
        }


        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        windowManager.addView(widgetView, widgetLayoutParams);

        // Every control button gets the same square size computed from the widget size setting.
        layoutParam = new LinearLayout.LayoutParams(widgetSizePx, widgetSizePx);
        if (captureType == 0) {
            int[] ids = {R.id.btn_take, R.id.btn_draw, R.id.btn_exit, R.id.btn_move};
            for (int id : ids) {
                ImageButton btn = (ImageButton) widgetView.findViewById(id);
                btn.setOnClickListener(this);
                btn.setOnTouchListener(this);

                btn.setLayoutParams(layoutParam);
            }
            ((ImageButton) widgetView.findViewById(R.id.btn_take)).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    controlsVisible = !controlsVisible;
                    updateControlsVisibility();
                    return true;
                }
            });
            updateControlsVisibility();
        } else {
            int[] ids = {R.id.btn_take, R.id.btn_exit, R.id.btn_move};
            for (int id : ids) {
                ImageButton btn = (ImageButton) widgetView.findViewById(id);
                btn.setOnClickListener(this);
                btn.setOnTouchListener(this);

                btn.setLayoutParams(layoutParam);
            }
            // Stop stays hidden until startRecord swaps it in for the other buttons.
            ImageButton btn_stop = (ImageButton) widgetView.findViewById(R.id.btn_stop);
            btn_stop.setOnClickListener(this);
            btn_stop.setVisibility(View.GONE);
        }
        widgetView.setAlpha(widgetAlphaFactor);

        // The ticker background is a TransitionDrawable; starting it fades the frame in over 700
        // ms.
        FrameLayout ticker = (FrameLayout) widgetView.findViewById(R.id.ticker);
        TransitionDrawable td = (TransitionDrawable) ticker.getBackground();
        td.startTransition(700);
    }

    public void updateControlsVisibility() {
        if (widgetView != null) {
            ImageButton btn_exit = (ImageButton) widgetView.findViewById(R.id.btn_exit);
            ImageButton btn_draw = (ImageButton) widgetView.findViewById(R.id.btn_draw);
            ImageButton btn_move = (ImageButton) widgetView.findViewById(R.id.btn_move);
            if (controlsVisible) {
                btn_exit.setVisibility(View.VISIBLE);
                btn_draw.setVisibility(View.VISIBLE);
                btn_move.setVisibility(View.VISIBLE);
            } else {
                btn_exit.setVisibility(View.GONE);
                btn_draw.setVisibility(View.GONE);
                btn_move.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts message 12 after 100 ms, so the widget is rebuilt on the handler after the current
     * view has been removed.
     */
    public void sendShowWidgetView() {
        Logger.logInfo("TakeScreen:service", "sendShowWidgetView");
        if ((captureType == 0 && !captureOverlay) || (captureType == 1 && !recordOverlay)) {
            return;
        }
        handler.sendEmptyMessageDelayed(12, 100);
    }

    /**
     * Fields are cleared after removal, so repeated calls from several paths are no-ops.
     */
    public void removeWidgetView() {
        if (widgetView != null) {
            windowManager.removeView(widgetView);
            widgetView = null;
        }
    }

    public void removeActionView() {
        if (actionView != null) {
            windowManager.removeView(actionView);
            actionView = null;
        }
        actionViewShown = false;
    }

    public void removeWaitingView() {
        if (waitingView != null) {
            windowManager.removeView(waitingView);
            waitingView = null;
        }
    }

    /**
     * Probes the save folder by creating it if needed, writing a small test file and checking that
     * it exists; an empty location returns false straight away.
     */
    public boolean canWriteToStorage() {
        boolean ok = false;
        saveLocation = prefs.getString("save_file_location", "");

        Logger.logInfo("TakeScreen:service", "prepareCapture : " + saveLocation);
        String fullPath = getSaveDirectory();

        if (fullPath == null || fullPath.length() <= 0) {
            return false;
        }

        File saveDir = new File(fullPath);

        if (!saveDir.exists()) {
            if (saveDir.mkdirs() == false) {
                Logger.logError("TakeScreen:service", "failed to create file storage directory.");
                return false;
            }
        }

        File wfile = new File(fullPath + "/test.txt");
        Logger.logTrace("TakeScreen:service", "test file = " + wfile);

        try {
            FileOutputStream test = new FileOutputStream(wfile);
            byte[] buf = "11111".getBytes();
            test.write(buf);
            test.close();
        } catch (IOException ignored) {

        }
        File test = new File(fullPath + "/test.txt");
        // The probe file is deleted again, and the analytics instance is only obtained on success,
        // so ImageSaver reports exceptions only after this check passed.
        if (test.exists()) {
            test.delete();
            analytics = FirebaseAnalytics.getInstance(appContext);
            ok = true;
        } else {
            Logger.logWarning("TakeScreen:service", "cannot create file");
        }
        return ok;
    }

    /**
     * Reads every preference into fields; values default to a full-screen capture, an overlay
     * widget in default position, and the result popup and vibration turned on.
     */
    public void loadSettings() {
        Logger.logInfo("TakeScreen:service", "getSettingsValue");
        prefs = getSharedPreferences("prefs", 0);
        captureArea = prefs.getInt("capture_area", 0);
        captureQuality = prefs.getInt("capture_quality", 0);
        recordResolution = prefs.getInt("record_resolution", 0);
        recordBitRate = prefs.getInt("record_bit_rate", 0);
        recordFrameRate = prefs.getInt("record_frame_rate", 0);
        savedInfoDisplay = prefs.getBoolean("saved_info_display", false);
        recordAudio = prefs.getBoolean("record_audio", false);
        stopButtonPosition = prefs.getInt("stop_button_position", 0);
        useDefaultSave = prefs.getBoolean("use_default_save", true);
        saveLocation = prefs.getString("save_file_location", "");

        captureX = prefs.getInt("capture_layout_x", -10000);
        captureY = prefs.getInt("capture_layout_y", -10000);
        recordX = prefs.getInt("record_layout_x", -10000);
        recordY = prefs.getInt("record_layout_y", -10000);
        widgetAlpha = prefs.getInt("widget_transparency", 26);
        widgetSizeSetting = prefs.getInt("widget_size", 10);
        baseSizePx = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dp_size);
        widgetSizePx = Logger.calcWidgetSize(widgetSizeSetting, baseSizePx);
        widgetAlphaFactor = Logger.percentToScale(widgetAlpha);
        captureOverlay = prefs.getBoolean("capture_overlay", true);
        shakeEnabled = prefs.getBoolean("capture_shake", false);
        showResultPopup = prefs.getBoolean("show_result_popup", true);
        recordOverlay = prefs.getBoolean("record_overlay", true);

        // Fixed bar heights in dp, converted to pixels: on a density of 2.0 with captureArea 1 the
        // top 48 px are cropped and nothing at the bottom.
        statusBarHeight = (int) dpToPixel(24);
        softKeyHeight = (int) dpToPixel(44);

        if (captureArea == 0) { // full screen
            statusBarHeight = 0;
            softKeyHeight = 0;
        } else if (captureArea == 1) { // crop status bar only
            softKeyHeight = 0;
        } else if (captureArea == 2) { // crop soft keys only
            statusBarHeight = 0;
        } else if (captureArea == 3) { // crop both

        }

        Logger.logInfo("TakeScreen:service", "mCaptureLayoutX = " + captureX);
        Logger.logInfo("TakeScreen:service", "mCaptureLayoutY = " + captureY);
        Logger.logInfo("TakeScreen:service", "mRecordLayoutX = " + recordX);
        Logger.logInfo("TakeScreen:service", "mRecordLayoutY = " + recordY);

        captureVibe = prefs.getBoolean("capture_vibe", true);
    }

    /**
     * Always false, so message 2 always opens the main activity and stops the service.
     */
    public boolean isAdPending() {
        return false;
    }

    /**
     * Posted to the main looper so it reads the widget's on-screen location after the layout
     * update has been applied.
     */
    public void savePosition() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (widgetView != null) {
                    int[] location = new int[2];
                    widgetView.getLocationOnScreen(location);
                    // Converts to a centre-relative offset: on a 1080 px wide screen a widget 80
                    // px wide at left 500 gives 500 - 540 + 40 = 0, meaning horizontally centred.
                    int x = location[0] - width / 2 + widgetView.getWidth() / 2;
                    int y = location[1] - height / 2 + widgetView.getHeight() / 2;

                    SharedPreferences.Editor edit = prefs.edit();
                    if (captureType == 0) {
                        edit.putInt("capture_layout_x", x);
                        edit.putInt("capture_layout_y", y);
                        captureX = x;
                        captureY = y;
                    } else {
                        edit.putInt("record_layout_x", x);
                        edit.putInt("record_layout_y", y);
                        recordX = x;
                        recordY = y;
                    }
                    edit.apply();
                    Logger.logWarning("TakeScreen:service", "savePosition (" + x + " ," + y + ")");
                }
            }
        });
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return (captureQuality < 3) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    }

    /**
     * Only JPEG uses this value; PNG output is lossless and ignores it.
     */
    public int getJpegQuality() {
        int jpegQuality;
        switch (captureQuality) {
            case 1:
                jpegQuality = 90;
                break;
            case 2:
                jpegQuality = 80;
                break;
            default:
                jpegQuality = 100;
                break;
        }
        return jpegQuality;
    }

    public void swapWidthHeight() {
        int t = width;
        width = height;
        height = t;
    }

    /**
     * On close of the ad the main activity opens and the service stops.
     */
    public void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdClosed() {
                openMainActivity();
                stopSelf();
            }
        });
        if (!interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Builds the output path, switches the widget into recording mode, starts the recorder thread
     * for recorderMode and moves the notification to its recording phase; message 1 enables the
     * stop button one second later.
     */
    public void startRecord() {
        if (canRecord) {
            Logger.logInfo("TakeScreen:service", "startRecord ...........");
            recordStoppable = false;
            String videoPath = "";
            videoPath = getSaveDirectory() + buildFileName();
            outputFile = new File(videoPath);

            if (widgetView != null) {
                ImageButton btn_take = (ImageButton) widgetView.findViewById(R.id.btn_take);
                ImageButton btn_exit = (ImageButton) widgetView.findViewById(R.id.btn_exit);
                ImageButton btn_stop = (ImageButton) widgetView.findViewById(R.id.btn_stop);
                ImageButton btn_move = (ImageButton) widgetView.findViewById(R.id.btn_move);
                FrameLayout ticker = (FrameLayout) widgetView.findViewById(R.id.ticker);

                btn_take.setVisibility(View.GONE);
                btn_exit.setVisibility(View.GONE);
                btn_stop.setVisibility(View.VISIBLE);
                btn_move.setVisibility(View.GONE);
                ticker.setBackground(null);
                prevWidgetX = widgetLayoutParams.x;
                prevWidgetY = widgetLayoutParams.y;
                Logger.logDebug("TakeScreen:service", "prev x = " + prevWidgetX + ", prev y = " + prevWidgetY);

                // Positions are centre-relative, so with a 1080x1920 size position 1 gives (-540,
                // -960), the top left; position 0 leaves the widget where it was.
                if (stopButtonPosition == 1) { //top left
                    widgetLayoutParams.x = -width / 2;
                    widgetLayoutParams.y = -height / 2;
                } else if (stopButtonPosition == 2) { //bottom left
                    widgetLayoutParams.x = -width / 2;
                    widgetLayoutParams.y = height / 2;
                } else if (stopButtonPosition == 3) { //top right
                    widgetLayoutParams.x = width / 2;
                    widgetLayoutParams.y = -height / 2;
                } else if (stopButtonPosition == 4) { // bottom right
                    widgetLayoutParams.x = width / 2;
                    widgetLayoutParams.y = height / 2;
                }
                Logger.logDebug("TakeScreen:service", "x = " + widgetLayoutParams.x + ", y = " + widgetLayoutParams.y);
                windowManager.updateViewLayout(widgetView, widgetLayoutParams);
                LinearLayout base_layout = (LinearLayout) widgetView.findViewById(R.id.base_layout);
                Animation blinkanimation = AnimationUtils.loadAnimation(this, R.anim.fade);
                base_layout.startAnimation(blinkanimation);
            }

            handler.sendEmptyMessageDelayed(1, 1000);

            Logger.logDebug("TakeScreen:service", "mRecordAudio = " + recordAudio);
            if (recorderMode == 0) {
                legacyRecorder = new MediaRecordThread(appContext, width, height, recordResolution, recordBitRate, recordFrameRate, 1, mediaProjection, recordAudio, videoPath);
                legacyRecorder.start();
            } else {
                screenRecorder = new ScreenRecordThread(width, height, recordResolution, recordBitRate, recordFrameRate, 1, mediaProjection, recordAudio, videoPath, appContext);
                // The recorder thread's stop callback goes through message 8, so
                // onCaptureFinished(true) runs on the handler rather than on the recorder thread.
                screenRecorder.setStopListener(new ScreenRecordThread.StopListener() {
                    @Override
                    public void onStop() {
                        handler.sendEmptyMessageDelayed(8, 50);
                    }
                });
                screenRecorder.start();
            }
            showForegroundNotification(1);

            Logger.addCaptureCount(3, appContext);
        }
    }

    /**
     * Names files by the current second with a leading slash, so it can be appended to
     * getSaveDirectory; two captures in the same second get the same name, and the later one
     * replaces the earlier file.
     */
    public String buildFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date now = new Date();
        String fileName = "";
        if (captureType == 0) {
            fileName = (captureQuality < 3) ? "/" + sdf.format(now) + ".jpg" : "/" + sdf.format(now) + ".png";
        } else {
            fileName = "/" + sdf.format(now) + ".mp4";
        }
        return fileName;
    }

    /**
     * Turns the first frame after a capture request into an image file; frames without a pending
     * request are simply closed so the two-slot reader never fills up.
     */
    private class ImageSaver implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {
            FileOutputStream fos = null;
            Bitmap bitmap = null;
            Bitmap trimmedBitmap = null;
            Image image = null;
            File folder = null;
            String fileName = "";

            try {
                image = imageReader.acquireLatestImage();
                if (image != null && captureRequested) {
                    captureRequested = false;
                    Logger.logWarning("TakeScreen:service", "onImageAvailable make image");
                    Image.Plane[] planes;
                    planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be wider than the image: with width 1080, pixelStride 4 and
                    // rowStride 4352 the padding is 32 bytes, so the bitmap is built 1088 px wide
                    // and later trimmed back to 1080.
                    int rowPadding = rowStride - pixelStride * width;

                    fileName = buildFileName();
                    Logger.logWarning("TakeScreen:service", "pixelStride = " + pixelStride + ", rowStride = " + rowStride + ", rowPadding = " + rowPadding);
                    Logger.logTrace("TakeScreen:service", "width = " + width + ",height = " + height + ",status = " + statusBarHeight + "softkey = " + softKeyHeight);
                    bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);

                    // Only portrait captures are cropped, by statusBarHeight at the top and
                    // softKeyHeight at the bottom.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        trimmedBitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, width, height - (statusBarHeight + softKeyHeight));
                    } else {
                        trimmedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                    }

                    folder = new File(getSaveDirectory());
                    fos = new FileOutputStream(folder + fileName);
                    trimmedBitmap.compress(getCompressFormat(), getJpegQuality(), fos);
                }
            } catch (Exception ex) {
                if (analytics != null) {
                    Bundle params = new Bundle();
                    params.putInt("w", width);
                    params.putInt("h", height);
                    params.putString("content", ex.toString());
                    analytics.logEvent("capture_exception", params);
                }
            } finally {
                // With the popup on, the widget stays transparent here because message 4 replaces
                // it with the popup.
                if (widgetView != null) {
                    if (!showResultPopup)
                        widgetView.setAlpha(widgetAlphaFactor);
                }
                // fos is only set once the file was opened, so this branch marks a successful
                // save: it records the URI, asks the media scanner to index it, vibrates if
                // enabled and queues message 4.
                if (fos != null) {
                    try {
                        fos.close();
                        File file = new File(folder, fileName);
                        lastSavedUri = Uri.fromFile(file);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, lastSavedUri)); // broadcast latest image info
                        resultMessage = getString(R.string.saved) + " " + file.toString();
                        handler.sendEmptyMessageDelayed(4, 100);
                        Logger.addCaptureCount(1, appContext);
                        if (captureVibe)
                            vibrator.vibrate(300);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (trimmedBitmap != null) {
                    trimmedBitmap.recycle();
                }

                if (image != null) {
                    image.close();
                }

                System.gc();
            }
        }
    }

    /**
     * Builds the custom foreground notification: capture mode offers capture, draw and exit,
     * record mode offers start and exit when ready and only stop while recording.
     */
    class NotificationHelper {
        private String title;
        private String text;
        private NotificationManager notificationManager;
        private NotificationCompat.Builder builder;
        private int type;
        private int phase;

        public NotificationHelper(String title, String text, int type, int phase) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            this.title = title;
            this.text = text;
            this.type = type;
            this.phase = phase;
        }

        protected NotificationCompat.Builder buildNotification(Class clazz) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.ic_noti_small);
            builder.setContentTitle(title);
            builder.setContentText(text);

            RemoteViews notificationLayout;
            Intent broadcastIntent = null;
            Intent recordBroadcast = null;
            Intent recordStartBroadcast = null;
            // All broadcast PendingIntents share request code 0 but carry different actions, so
            // each stays distinct and FLAG_UPDATE_CURRENT only refreshes its own extras.
            broadcastIntent = new Intent("com.jallanex.utils.takescreen.capture");
            PendingIntent notifyPIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            recordStartBroadcast = new Intent("com.jallanex.utils.takescreen.record_start");
            PendingIntent recordStartPIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, recordStartBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
            recordBroadcast = new Intent("com.jallanex.utils.takescreen.record_stop");
            PendingIntent recordPIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, recordBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
            broadcastIntent = new Intent("com.jallanex.utils.takescreen.stopservice");
            PendingIntent stopPIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            broadcastIntent = new Intent("com.jallanex.utils.takescreen.draw_after_capture");
            PendingIntent drawPIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (this.type == 0) {
                notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_capture_layout);
                notificationLayout.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
                notificationLayout.setOnClickPendingIntent(R.id.btn_capture, notifyPIntent);
                notificationLayout.setOnClickPendingIntent(R.id.btn_draw, drawPIntent);
                notificationLayout.setOnClickPendingIntent(R.id.btn_exit, stopPIntent);
            } else {
                if (phase == 1) {
                    notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_record_playing_layout);
                    notificationLayout.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
                    notificationLayout.setOnClickPendingIntent(R.id.btn_stop, recordPIntent);
                } else {
                    notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_record_ready_layout);
                    notificationLayout.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
                    notificationLayout.setOnClickPendingIntent(R.id.btn_record, recordStartPIntent);
                    notificationLayout.setOnClickPendingIntent(R.id.btn_exit, stopPIntent);
                }
            }
            builder.setContent(notificationLayout);
            // Tapping outside the buttons does nothing; low priority and secret visibility keep
            // the notification quiet and hidden on the lock screen.
            builder.setContentIntent(null);
            builder.setPriority(Notification.PRIORITY_LOW);
            builder.setCategory("service");
            builder.setVisibility(Notification.VISIBILITY_SECRET);
            return builder;
        }

        /**
         * Each call uses the same id, so startForeground replaces the previous notification.
         */
        public void showNotification() {
            builder = buildNotification(MainActivity.class);
            startForeground(36170517, builder.build());
        }

        public void hideNotification() {
            stopForeground(true);
        }
    }

    /**
     * Runs the service's delayed steps on the looper of the thread that created it, which is the
     * main thread in onCreate; the weak reference avoids keeping the service alive through queued
     * messages.
     */
    static class ServiceHandler extends Handler {

        private final WeakReference<CapService> serviceRef;

        ServiceHandler(CapService service) {
            this.serviceRef = new WeakReference<CapService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            CapService cs = serviceRef.get();
            switch (msg.what) {
                case 5:
                    Logger.logDebug("TakeScreen:service", "HANDLE_SET_SERVICE_STARTED");
                    cs.requestMediaProjection();
                    break;
                // Ends the service, opening the editor on lastSavedUri when drawAfterCapture is
                // set and the main activity otherwise.
                case 2:
                    Logger.logDebug("TakeScreen:service", "HANDLE_FINISH");
                    if (cs.drawAfterCapture) {
                        cs.openEditor();
                        cs.stopSelf();
                        break;
                    }
                    if (!cs.isAdPending()) {
                        cs.openMainActivity();
                        cs.stopSelf();
                    }
                    break;
                // The flag must be set before the display exists so the first frame it delivers is
                // saved.
                case 0:
                    Logger.logDebug("TakeScreen:service", "HANDLE_START_CAPTURE");
                    cs.captureRequested = true;
                    cs.createVirtualDisplay();
                    break;
                // Runs after a successful save: releasing the display stops further frames, then
                // the optional toast, and then either the editor path through message 2 or the
                // result popup.
                case 4:
                    Logger.logDebug("TakeScreen:service", "HANDLE_DESTROY_VIRTUAL_DISPLAY");
                    cs.releaseVirtualDisplay();
                    if (cs.savedInfoDisplay)
                        Toast.makeText(cs.appContext, cs.resultMessage, Toast.LENGTH_SHORT).show();
                    if (cs.drawAfterCapture)
                        sendEmptyMessageDelayed(2, 100);
                    else {
                        if (cs.showResultPopup)
                            cs.showActionView(cs.lastSavedUri);
                    }
                    break;
                case 7:
                    Logger.logDebug("TakeScreen:service", "HANDLE_LOAD_INTERSTITIAL_AD");
                    cs.loadInterstitialAd();
                    break;
                case 1:
                    Logger.logDebug("TakeScreen:service", "HANDLE_RECORD_INIT_COMPLETE");
                    cs.recordStoppable = true;
                    break;
                case 20:
                    Logger.logDebug("TakeScreen:service", "HANDLE_RECORD_STOP_COMPLETE");
                    cs.canRecord = true;
                    cs.releaseVirtualDisplay();
                    break;
                case 8:
                    cs.onCaptureFinished(true);
                    break;
                case 12:
                    Logger.logDebug("TakeScreen:service", "HANDLE_SHOW_WIDGET");
                    cs.showWidgetView();
                    break;
                case 9:
                    Logger.logDebug("TakeScreen:service", "HANDLE_SHAKE_DELAY");
                    cs.shakeReady = true;
                    break;
                case 10:
                    Logger.logDebug("TakeScreen:service", "HANDLE_SHAKE_CAPTURE");
                    cs.startCapture(100);
                    break;
                // One countdown tick per second: above zero it updates the wheel and reschedules,
                // at zero it removes the wheel and starts recording if allowed.
                case 11:
                    Logger.logDebug("TakeScreen:service", "HANDLE_RECORD_START_TIMER : " + cs.countdown);
                    cs.countdown--;
                    if (cs.countdown > 0) {
                        cs.waitingWheel.setText(cs.countdown + "");
                    } else {
                        cs.removeWaitingView();
                        if (cs.canRecord)
                            cs.startRecord();
                        break;
                    }
                    sendEmptyMessageDelayed(11, 1000);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    static class UiHandler extends Handler {
        UiHandler(Looper l) {
            super(l);
        }
    }

    /**
     * Strips one trailing slash, so "/storage/Pictures/" becomes "/storage/Pictures"; null or
     * empty is returned unchanged, and any exception falls back to a folder under the pictures
     * directory.
     */
    private String getSaveDirectory() {
        Logger.logDebug("TakeScreen:service", "mSaveFileLocation = " + saveLocation);
        String fullPath = saveLocation;
        if (fullPath != null) {
            if (fullPath.length() > 0) {
                try {
                    int len = fullPath.length();
                    int index = fullPath.lastIndexOf('/');
                    String temp = fullPath.substring(len - 1);
                    Logger.logDebug("TakeScreen:service", "filename = " + fullPath);
                    Logger.logDebug("TakeScreen:service", "len = " + len + ", index = " + index + ", temp = " + temp);
                    if ("/".equals(temp)) {
                        fullPath = fullPath.substring(0, len - 1);
                    }
                } catch (Exception e1) {
                    Logger.logWarning("TakeScreen:service", "error = " + e1.toString());
                    fullPath = Logger.getPicturesDirectory() + "/TouchShot";
                }
            }
        }
        Logger.logDebug("TakeScreen:service", "return fullpath = " + fullPath);
        return fullPath;
    }

    /**
     * The null check prevents a second registration of the same receiver.
     */
    private void registerCommandReceiver() {

        if (receiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jallanex.utils.takescreen.mediaprojection");
        filter.addAction("com.jallanex.utils.takescreen.stopservice");
        filter.addAction("com.jallanex.utils.takescreen.capture");
        filter.addAction("com.jallanex.utils.takescreen.record_start");
        filter.addAction("com.jallanex.utils.takescreen.record_stop");
        filter.addAction("com.jallanex.utils.takescreen.draw_after_capture");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logError("TakeScreen:service", "broadcast Receiver " + intent.getAction());
                // Takes the display metrics from the broadcast, with defaults of 1080x1920 when
                // extras are absent, then checks storage before anything else.
                if (intent.getAction().equals("com.jallanex.utils.takescreen.mediaprojection")) {
                    int resultCode = intent.getIntExtra("mp_code", 0);
                    Logger.logWarning("TakeScreen:service", "mMediaProjectionIntent = " + intent);
                    Logger.logWarning("TakeScreen:service", "resultCode = " + resultCode);
                    density = intent.getIntExtra("mp_density", 1);
                    width = intent.getIntExtra("mp_width", 1080);
                    height = intent.getIntExtra("mp_height", 1920);

                    Logger.logDebug("TakeScreen:service", "mMediaProjection = " + mediaProjection);
                    if (!canWriteToStorage()) {
                        Toast.makeText(appContext, getString(R.string.cannot_save_file), Toast.LENGTH_LONG).show();
                        openMainActivity();
                        stopSelf();
                    } else {
                        // -1 is Activity.RESULT_OK; the widget is scheduled before the projection
                        // is fetched, and a failed fetch leaves it null so createVirtualDisplay
                        // later reports the error and stops.
                        if (resultCode == -1) {
                            sendShowWidgetView();
                            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                            try {
                                mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
                            } catch (Exception e) {
                                mediaProjection = null;
                            }
                        } else {
                            openMainActivity();
                            stopSelf();
                        }
                    }
                } else if (intent.getAction().equals("com.jallanex.utils.takescreen.stopservice")) {
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    stopProjection();
                    drawAfterCapture = false;
                    handler.sendEmptyMessageDelayed(2, 100);

                } else if (intent.getAction().equals("com.jallanex.utils.takescreen.capture")) {
                    Logger.logWarning("TakeScreen:service", "rcv SERVICE_CAPTURE_INTENT");
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    startCapture(1000);

                } else if (intent.getAction().equals("com.jallanex.utils.takescreen.draw_after_capture")) {
                    Logger.logWarning("TakeScreen:service", "rcv SERVICE_DRAW_AFTER_CAPTURE_INTENT");
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    drawAfterCapture = true;
                    startCapture(1000);
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Logger.logWarning("TakeScreen:service", "rcv ACTION_SCREEN_OFF");
                    screenOff = true;
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) || intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Logger.logWarning("TakeScreen:service", "rcv ACTION_USER_PRESENT ACTION_SCREEN_ON");
                    screenOff = false;
                } else if (intent.getAction().equals("com.jallanex.utils.takescreen.record_start")) {
                    Logger.logWarning("TakeScreen:service", "rcv SERVICE_RECORD_START_INTENT");
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    showForegroundNotification(1);
                    showRecordCountdown();
                } else if (intent.getAction().equals("com.jallanex.utils.takescreen.record_stop")) {
                    Logger.logWarning("TakeScreen:service", "rcv SERVICE_RECORD_STOP_INTENT");
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    if (recordStoppable) {
                        onCaptureFinished(false);
                    }
                }
            }
        };
        // On Android 13 and later the receiver is registered as not exported; earlier versions
        // instead require a permission from senders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter, Manifest.permission.COMMAND, null);
    }

    /**
     * Does nothing when no image has been saved yet; the URI is passed to the editor as a string
     * extra.
     */
    private void openEditor() {
        if (lastSavedUri != null) {
            Intent editIntent = new Intent(this, EditImageActivity.class);
            editIntent.putExtra("edit_image_uri", lastSavedUri.toString());
            PendingIntent pend = PendingIntent.getActivity(this, 104, editIntent, PendingIntent.FLAG_ONE_SHOT);
            try {
                pend.send();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openMainActivity() {
        PendingIntent pend = PendingIntent.getActivity(this, 105, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_ONE_SHOT);
        try {
            pend.send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notified from onDestroy with false.
     */
    public interface StopListener {
        public void onStopRequested(boolean success);
    }
}
