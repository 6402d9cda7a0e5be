/*
 * Runs a foreground service that gets screen-capture permission, shows a draggable floating widget
 * over other apps and records the screen to a timestamped file. onStartCommand reads the run type
 * and, 200 ms later, launches the permission activity. Its result comes back as a broadcast that
 * shows the widget and creates the MediaProjection. A recording starts from a widget click, or
 * from a record_start broadcast after a two-second countdown, and stops through the stop button or
 * a record_stop broadcast. startRecord and stopRecordAndNotify swap the widget's buttons and
 * position and pick ScreenRecorder or ScreenCapturer by API level. Delayed steps go through
 * MessageHandler, whose messages flip the shared flags (canStartRecord, recordInitialized,
 * shakeReady, stopRequested) that gate the next user action, and HANDLE_FINISH opens an activity
 * and stops the service.
 */
package com.jallanex.utils.takescreen.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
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
import android.widget.Toast;

import androidx.core.app.s_2;
import androidx.core.app.t_2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jallanex.utils.takescreen.EditImageActivity;
import com.jallanex.utils.takescreen.GetMediaProjectionActivity;
import com.jallanex.utils.takescreen.MainActivity;
import com.jallanex.utils.takescreen.ProgressWheel;
import com.jallanex.utils.takescreen.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import compat.NotificationChannels;

import util.AppLogger;
import util.MediaScanner;
import util.RecordConfig;
import util.ShakeDetector;

import capture.ScreenCapturer;

/**
 * Serves as its own touch and click listener, so the widget, countdown and result-popup views all
 * report back to onTouch and onClick here.
 */
public class RecordService extends Service implements View.OnTouchListener,
		View.OnClickListener {

	private final static String TAG = "TakeScreen:service";

	// 화면 녹화 서비스 클래스

	// service types
	private static final int REQ_CAPTURE = 0;
	/**
	 * Read from the "type_run" extra into serviceType; it picks the widget layout, the file
	 * extension and which saved widget position is used.
	 */
	private static final int REQ_RECORD = 1;

	// recording button states
	private static final int TO_START_RECORDING = 0;

	// handler message
	private static final int HANDLE_RECORD_INIT_COMPLETE = 1;
	/**
	 * Message codes for serviceHandler; each is posted with a delay and handled in
	 * MessageHandler.handleMessage on the handler's thread.
	 */
	private static final int HANDLE_FINISH = 2;

	private static final int HANDLE_DESTROY_VIRTUAL_DISPLAY = 4;
	private static final int HANDLE_SET_SERVICE_STARTED = 5;
	private static final int HANDLE_RECORD_STOP_TIMEOUT = 8;
	private static final int HANDLE_SHAKE_DELAY = 9;
	private static final int HANDLE_SHOW_WIDGET = 12;
	private static final int HANDLE_RECORD_START_TIMER = 11;
	private static final int HANDLE_RECORD_STOP_COMPLETE = 20;

	/**
	 * Created here but not handed out, since onBind returns null.
	 */
	private final IBinder binder = new LocalBinder();
	// media projection
	private int projectionResultCode;
	/**
	 * Both come from the projection-result broadcast and are passed to getMediaProjection one
	 * second after it arrives.
	 */
	private Intent projectionIntent;

	// sensor
	private SensorManager sensorManager;
	private Sensor shakeSensor;
	private ShakeDetector shakeDetector;
	/**
	 * Cleared on a shake and set back by HANDLE_SHAKE_DELAY two seconds later, so a burst of
	 * shakes counts once.
	 */
	private boolean shakeReady = true;

	// handler used to wait for initialization
	private MessageHandler serviceHandler;
	/**
	 * Bound to the main looper and used only to post saveWidgetPosition's work.
	 */
	private MainHandler mainHandler;

	/**
	 * Set false when a recording starts and back to true by HANDLE_RECORD_INIT_COMPLETE one second
	 * later; stop requests made in that second are ignored.
	 */
	private boolean recordInitialized = true;
	/**
	 * Set false when a stop begins and back to true by HANDLE_RECORD_STOP_COMPLETE one second
	 * later, so a new recording can't start while the old one is winding down.
	 */
	private boolean canStartRecord = true;

	private int state = TO_START_RECORDING;

	/**
	 * Null until the permission result arrives and one second has passed; stopProjection stops it
	 * and sets it back to null.
	 */
	private MediaProjection mediaProjection;
	private VirtualDisplay virtualDisplay;
	private FirebaseAnalytics analytics;
	private ImageReader imageReader;

	private boolean buttonsVisible = true;

	private View widgetView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;

	private View captureView;
	private View waitingView;
	private int captureMarginX;
	private int captureMarginY;
	/**
	 * Loaded from preferences but not read anywhere in this class.
	 */
	private boolean useDefaultSave = false;
	private String saveFileLocation = "";
	/**
	 * True when the finish step should open the image editor on resultUri instead of the main
	 * screen.
	 */
	private Boolean stopRequested = false;
	/**
	 * Widget position saved by startRecord before moving the widget to a corner, restored by
	 * stopRecordAndNotify.
	 */
	private int prevWindowX;
	private int prevWindowY;

	/**
	 * Full path of the current recording, built in startRecord and shown in the save toast.
	 */
	private File outputFile;
	private SharedPreferences prefs;
	/**
	 * Set from RecordConfig.uri when a recorder or capturer starts; used for scanning, sharing,
	 * the preview and the editor.
	 */
	private Uri resultUri;
	private String saveMessage;

	private ScreenRecorder screenRecorder;
	private ScreenCapturer screenCapturer;
	private MediaProjectionManager projectionManager;
	/**
	 * Set in showWidgetView from the API level and read when stopping to choose between the
	 * capturer and the recorder.
	 */
	private int projectionMode = 0; // 0 --> screencapture, 1 --> screenrecorder
	// for recording
	private int captureQuality;
	private int recordResolution;
	private int recordBitRate;
	private int recordFrameRate;
	private boolean recordAudio;
	/**
	 * 1 to 4 pick a screen corner for the widget while recording; any other value leaves it where
	 * it was.
	 */
	private int stopButtonPosition;

	// for display metrics
	private Context context;
	/**
	 * Rewritten from the projection broadcast and kept matching the orientation by
	 * onConfigurationChanged; also the origin for widget positions.
	 */
	private int screenWidth;
	private int screenHeight;
	private int orientation;
	private int densityDpi;

	private int downTouchX;
	private int downTouchY;

	private int lastTouchX;
	private int lastTouchY;

	/**
	 * True once a drag has moved the widget, so ACTION_UP only saves a position after a real move.
	 */
	private boolean touchMoved = false;

	private boolean savedInfoDisplay;

	private boolean shakeEnabled;

	/**
	 * Returns false here, so HANDLE_FINISH without stopRequested opens the main screen and stops
	 * the service.
	 */
	public boolean shouldKeepService() {
		return false;
	}

	private int captureArea;
	/**
	 * Reset from the "show_result_popup" preference and by the result popup's checkbox; gates
	 * showing the popup after HANDLE_DESTROY_VIRTUAL_DISPLAY.
	 */
	private boolean showResultPopup = false;
	private boolean screenOff = false;
	private boolean captureVibrate = false;
	private int countdownValue = 0;
	/**
	 * True from the start of the countdown until a stop, which then re-shows the widget that the
	 * countdown removed.
	 */
	private boolean waitingShown = false;
	/**
	 * A value of -10000 in any of these four means no saved position, so the window keeps its
	 * default placement.
	 */
	private int captureLayoutX;
	private int captureLayoutY;
	private int recordLayoutX;
	private int recordLayoutY;
	private int widgetTransparency;
	private int widgetPixelSize;
	private int widgetBaseSize;
	private int widgetSize;
	private float widgetAlpha;
	private boolean captureOverlayEnabled;
	private boolean recordOverlayEnabled;
	private Vibrator vibrator;

	private BroadcastReceiver screenReceiver;
	private ProgressWheel countdownWheel;

	private int serviceType;

	// 더블클릭
	private long lastClickTime = 0;

	/**
	 * Runs on every start, so the channels and foreground notification are set up before
	 * serviceType is read.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		createNotificationChannel2();
		startForegroundNotification();

		// A null intent arrives when the system restarts a sticky service; the type then falls
		// back to capture.
		if (intent != null) {
			serviceType = intent.getIntExtra("type_run", REQ_CAPTURE);
		} else {
			serviceType = REQ_CAPTURE;
		}

		AppLogger.debug(TAG, "onStartCommand type = " + serviceType);

		// The 200 ms delay lets the foreground start settle before the permission activity is
		// launched through HANDLE_SET_SERVICE_STARTED.
		serviceHandler.sendEmptyMessageDelayed(HANDLE_SET_SERVICE_STARTED, 200);
		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent.
		return START_STICKY;
	}

	/**
	 * Makes the service foreground with a notification that opens MainActivity with action "stop";
	 * from API 26 it uses channel "001" at IMPORTANCE_NONE.
	 */
	public void startForegroundNotification() {
		int NOTIFICATION_ID = 36170517;
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction("stop");
		// FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT because newer Android versions
		// require every PendingIntent to state its mutability.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


		// This always shows up in the notifications area when this Service is running.
		Notification notification = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = NotificationChannels.create("001", "TouchShot", NotificationManager.IMPORTANCE_NONE);

			mChannel.setLightColor(Color.BLUE);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
				mNotificationManager.createNotificationChannel(mChannel);
				t_2.a();
				notification = s_2.a(getApplicationContext(), "001")
						.setOngoing(true).setSmallIcon(R.mipmap.ic_launcher).setCategory(Notification.CATEGORY_SERVICE).
								setContentTitle(getString(android.R.string.cancel))
						.setContentIntent(pendingIntent).build();

				// From API 29 the service type is declared as media projection, which the platform
				// requires before a MediaProjection can run in a foreground service.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					startForeground(NOTIFICATION_ID, notification);
				} else {
					startForeground(NOTIFICATION_ID, notification,
							ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

				}
			}
		}else{

			// Below API 26 there are no channels, so a bare Notification is passed.
			notification = new Notification();
			startForeground(NOTIFICATION_ID, notification);

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Carries no methods; nothing in this class returns it.
	 */
	public class LocalBinder extends Binder {
	}

	/**
	 * Holds the service only weakly, so pending delayed messages do not keep a strong reference to
	 * it; it is created in onCreate without a looper, so it runs on the main thread.
	 */
	static class MessageHandler extends Handler {
		private final WeakReference serviceRef;

		MessageHandler(RecordService serviceInstance) {
			serviceRef = new WeakReference(serviceInstance);
		}

		@Override
		public void handleMessage(Message m) {

			// Every case reads and writes the service's fields directly, so the flags it changes
			// are seen by the listener code running on the same thread.
			RecordService service = (RecordService) serviceRef.get();

			switch (m.what) {
				// The 100 ms delay before this step lets the overlay removal and projection stop
				// that precede it take effect before the activity opens and the service stops.
				case HANDLE_FINISH:
					AppLogger.info(TAG, "HANDLE_FINISH");
					// capture_set and start_edit set stopRequested, routing the finish step to the
					// editor.
					if (service.stopRequested) {
						service.openEditImage();
						service.stopSelf();
					} else if (!service.shouldKeepService()) {
						service.openMainActivity();
						service.stopSelf();
					}
					break;
				// Ends the one-second window opened by startRecord in which stop requests are
				// ignored.
				case HANDLE_RECORD_INIT_COMPLETE:
					AppLogger.info(TAG, "HANDLE_RECORD_INIT_COMPLETE");
					service.recordInitialized = true;
					break;
				case HANDLE_SET_SERVICE_STARTED:
					AppLogger.info(TAG, "HANDLE_SET_SERVICE_STARTED");
					service.launchMediaProjectionRequest();
					break;

				// Posted by scheduleStopProjection when the recorder reports an error; true makes
				// the stop show the canceled toast instead of saving.
				case HANDLE_RECORD_STOP_TIMEOUT:
					service.stopRecordAndNotify(true);
					break;
				// Ends the two-second shake lockout.
				case HANDLE_SHAKE_DELAY:
					AppLogger.info(TAG, "HANDLE_SHAKE_DELAY");
					service.shakeReady = true;
					break;
				case HANDLE_SHOW_WIDGET:
					AppLogger.info(TAG, "HANDLE_SHOW_WIDGET");
					service.showWidgetView();
					break;
				// Each tick lowers the count and reposts itself after one second; with the count
				// starting at 2, "1" is shown after the first second and the recording starts
				// after the second.
				case HANDLE_RECORD_START_TIMER:
					AppLogger.info(TAG, "HANDLE_RECORD_START_TIMER : " + service.countdownValue);
					service.countdownValue--;
					if (service.countdownValue > 0) {
						service.countdownWheel.setText("" + service.countdownValue);
						sendEmptyMessageDelayed(HANDLE_RECORD_START_TIMER, 1000);
					} else {
						// stop VIEW
						service.removeWaitingView();
						// A stop during the countdown clears canStartRecord and removes pending
						// ticks, so the recording starts only if no stop came in.
						if (service.canStartRecord) {
							service.startRecord();
						}
					}
					break;
				// Releases the display first, then either finishes (stopRequested) or shows the
				// result popup, with an optional toast of saveMessage.
				case HANDLE_DESTROY_VIRTUAL_DISPLAY:
					AppLogger.info(TAG, "HANDLE_DESTROY_VIRTUAL_DISPLAY");
					service.releaseVirtualDisplay();

					if (service.savedInfoDisplay) {
						Toast.makeText(service.context, service.saveMessage, Toast.LENGTH_SHORT).show();
					}

					if (service.stopRequested) {
						sendEmptyMessageDelayed(HANDLE_FINISH, 100);
					} else if (service.showResultPopup) {
						service.showCaptureResultView(service.resultUri);
					}
					break;
				// Reopens the start gate one second after a stop and releases any virtual display
				// left.
				case HANDLE_RECORD_STOP_COMPLETE:
					AppLogger.info(TAG, "HANDLE_RECORD_STOP_COMPLETE");
					service.canStartRecord = true;
					service.releaseVirtualDisplay();
					break;
				default:
					break;
			}
			super.handleMessage(m);
		}
	}

	/**
	 * Replaces the widget with a popup showing the saved image and edit, set and exit buttons;
	 * captureBusy stays true until removeCaptureView, which blocks dragging and the widget's
	 * buttons.
	 */
	private void showCaptureResultView(Uri uri) {
		// 우선 위젯 아이콘을 제거
		removeWidgetView();

		captureBusy = true;

		captureView = View.inflate(context, R.layout.capture_view_bottom, null);
		ImageView previewView = captureView.findViewById(R.id.preview_image);
		// If the URI can't be opened or decoded, the exception is swallowed and the popup shows
		// without a preview.
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			previewView.setImageBitmap(BitmapFactory.decodeStream(is));
			is.close();

		} catch (Exception ignore) {
		}

		AppLogger.debug(TAG, "showCaptureActionView");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			windowParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);

		} else {
			windowParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);

		}

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.addView(captureView, windowParams);

		int[] buttonIDs = {R.id.capture_edit, R.id.capture_set, R.id.capture_exit, R.id.check};
		for (int id : buttonIDs) {
			View button = captureView.findViewById(id);
			button.setOnClickListener(this);
		}

		// The checkbox means "don't show again": checking it sets showResultPopup to false and
		// stores that in preferences for later sessions.
		CheckBox checkBox = captureView.findViewById(R.id.check);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppLogger.info(TAG, "checked changed = " + isChecked);
				showResultPopup = !isChecked;

				// 설정 값도 변경
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("show_result_popup", showResultPopup);
				editor.apply();

			}
		});

		captureView.setAlpha(1);
	}

	/**
	 * Removes the widget and shows a countdown wheel; the recording itself starts from
	 * HANDLE_RECORD_START_TIMER when the count reaches zero.
	 */
	private void showRecordWaitingView() {
		// 우선 위젯 아이콘을 제거
		removeWidgetView();

		waitingShown = true;
		// With 2, the timer fires twice, about two seconds in total, before startRecord runs.
		countdownValue = 2; //2초
		waitingView = View.inflate(context, R.layout.recording_waiting_cicle, null);
		countdownWheel = waitingView.findViewById(R.id.count_wheel);

		AppLogger.debug(TAG, "showRecordWaitingView");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			windowParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);

		} else {
			windowParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);

		}

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.addView(waitingView, windowParams);

		waitingView.setAlpha(1);

		countdownWheel.resetCount();
		countdownWheel.setText("" +  countdownValue);
		countdownWheel.startSpinning();

		serviceHandler.sendEmptyMessageDelayed(HANDLE_RECORD_START_TIMER, 1000);
	}

	/**
	 * Set while the capture result popup is up; onTouch and the widget buttons return early while
	 * it is true.
	 */
	private boolean captureBusy = false;

	/**
	 * Opens EditImageActivity for resultUri through a one-shot PendingIntent, which lets the
	 * service start an activity; does nothing when resultUri is null.
	 */
	private void openEditImage() {
		if (resultUri != null) {
			Intent intent = new Intent(this, EditImageActivity.class);
			intent.putExtra("edit_image_uri", resultUri.toString());

			// Distinct request codes (101, 103, 104, 105) keep these PendingIntents from replacing
			// each other.
			PendingIntent resultIntent = PendingIntent.getActivity(this, 104, intent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
			);

			try {
				resultIntent.send();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Opens MainActivity the same way, used when the service finishes without an editor request or
	 * when permission is refused.
	 */
	private void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);

		PendingIntent resultIntent = PendingIntent.getActivity(this, 105, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
		);

		try {
			resultIntent.send();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used between API 26 and 30, and below 26 when the config's recorder type isn't 2.
	 */
	private void startMediaRecorder(RecordConfig config) {
		// prepare() runs before outputPath and outputFd are read for the recorder.
		config.prepare();
		screenRecorder = new ScreenRecorder(
						screenWidth, screenHeight, recordResolution, recordBitRate,
						recordFrameRate, 1, mediaProjection, recordAudio,
						config.outputPath, config.outputFd, context);

		// The error callback only posts a message, so the stop runs on the handler's thread 50 ms
		// later rather than inside the recorder's callback.
		screenRecorder.setOnErrorListener(this::scheduleStopProjection);
		screenRecorder.start();
		resultUri = config.uri;
	}

	/**
	 * Used from API 31 on, and below 26 when the config's recorder type is 2.
	 */
	private void startScreenCapturer(RecordConfig config) {
		screenCapturer = new ScreenCapturer(
						context,
						screenWidth,
						screenHeight,
						recordResolution,
						recordBitRate,
						recordFrameRate,
						1, mediaProjection, recordAudio, config.getOutputFile());
		screenCapturer.start();
		resultUri = config.uri;
	}

	private void scheduleStopProjection() {
		serviceHandler.sendEmptyMessageDelayed(
						HANDLE_RECORD_STOP_TIMEOUT, 50);
	}

	/**
	 * Closes the image reader, releases the virtual display and stops the projection; any later
	 * recording needs a new projection from a new permission result.
	 */
	private void stopProjection() {
		AppLogger.warn(TAG, "stopProjection");
		// The listener is cleared after close so the reader no longer refers back to this
		// service's callback.
		if (imageReader != null) {
			imageReader.close();
			imageReader.setOnImageAvailableListener(null, null);

			imageReader = null;
		}
		releaseVirtualDisplay();

		if (mediaProjection != null) {
			mediaProjection.stop();
			mediaProjection = null;
		}
	}

	/**
	 * flag true marks a failed or canceled stop, which skips stopping the MediaRecorder and saving
	 * and shows the canceled toast; false stops, scans the file and shows the saved path.
	 */
	private void stopRecordAndNotify(boolean flag) {

		// Closes the start gate until HANDLE_RECORD_STOP_COMPLETE reopens it one second later, on
		// both the countdown path and the normal path.
		canStartRecord = false;

		// The countdown removed the widget, so it is brought back here before anything else.
		if (waitingShown){
			sendShowWidgetMessage();
			waitingShown = false;
		}
		// A stop during the countdown cancels it: no recording has started, so there is nothing
		// to stop or save.
		if (waitingView != null) {
			serviceHandler.removeMessages(HANDLE_RECORD_START_TIMER);
			removeWaitingView();
			serviceHandler.sendEmptyMessageDelayed(HANDLE_RECORD_STOP_COMPLETE, 1000);
			return;
		}

		// Undoes startRecord's widget changes: start, exit and menu return, stop hides, the border
		// background and blink stop, and the widget moves back to its saved position.
		if (widgetView != null) {
			ImageButton start = widgetView.findViewById(R.id.start_record);
			ImageButton exit = widgetView.findViewById(R.id.exit);
			ImageButton stop = widgetView.findViewById(R.id.stop_record);
			ImageButton menu = widgetView.findViewById(R.id.menu);
			FrameLayout frameLayout = widgetView.findViewById(R.id.main_widget);

			if (start != null) {
				start.setVisibility(View.VISIBLE);
			}
			if (exit != null) {
				exit.setVisibility(View.VISIBLE);
			}

			if (stop != null) {
				stop.setVisibility(View.GONE);
			}

			if (menu != null) {
				menu.setVisibility(View.VISIBLE);
			}
			if (frameLayout != null)
				frameLayout.setBackgroundResource(R.drawable.border_st);

			// prevWindowX and prevWindowY hold the position from just before startRecord moved the
			// widget to a corner.
			windowParams.x = prevWindowX;
			windowParams.y = prevWindowY;

			windowManager.updateViewLayout(widgetView, windowParams);

			LinearLayout ll = widgetView.findViewById(R.id.stop_widget);
			if (ll != null)
				ll.clearAnimation();

			widgetView.setAlpha(widgetAlpha);

			((TransitionDrawable) frameLayout.getBackground()).startTransition(700);

		}

		// From Android 12 the capturer records whatever the projection mode, so the one running is
		// the one stopped.
		if (projectionMode == 0 || screenCapturer != null) {
			if (screenCapturer != null) {
				screenCapturer.stopCapture();
				screenCapturer = null;
			}
		} else if (!flag) {
			if (screenRecorder != null) {
				screenRecorder.stopRecording();
			}
		}

		if (flag) {
			// flag == 실패처럼 간주.

			Toast.makeText(context, getString(R.string.record_canceled), Toast.LENGTH_SHORT).show();

		} else {

			// Scanning makes the new file visible to gallery apps; a null URI skips it.
			if (resultUri != null) {
				AppLogger.verbose(TAG, "URI = " + resultUri.toString());
				scanMediaFile(resultUri);
			}

			Toast.makeText(context, getString(R.string.file_saved_success) + " " + outputFile.toString(), Toast.LENGTH_SHORT).show();

		}
		// One second later canStartRecord is set back to true; a start request before then is
		// ignored.
		serviceHandler.sendEmptyMessageDelayed(HANDLE_RECORD_STOP_COMPLETE, 1000);
	}

	/**
	 * Guarded by null so it is safe when registration never happened.
	 */
	private void unregisterActionReceiver() {
		if (screenReceiver != null)
			this.unregisterReceiver(screenReceiver);
	}

	/**
	 * Sets up in order settings, the handlers, the broadcast receiver and the shake detector; the
	 * handlers must exist before any broadcast or shake can post to them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		AppLogger.info(TAG, "onCreate()");

		// The application context is kept for toasts and resources so they outlive any single
		// view.
		context = this.getApplicationContext();
		orientation = Configuration.ORIENTATION_PORTRAIT;

		// load settings
		loadSettings();
		// start handler thread for capturing screen
		serviceHandler = new MessageHandler(this);

		// load main handler
		mainHandler = new MainHandler(Looper.getMainLooper());


		registerActionReceiver();

		shakeReady = true;
		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shakeDetector = new ShakeDetector();
		shakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

			@Override
			public void onShake(int count) {
				// A shake while shakeReady is false is dropped; the first one starts a two-second
				// lockout.
				if (shakeReady) {
					shakeReady = false;
					serviceHandler.sendEmptyMessageDelayed(HANDLE_SHAKE_DELAY, 2000);
					serviceHandler.sendEmptyMessageDelayed(10, 800);
				}
			}
		});

		// The sensor listener is registered only when shake capture is enabled, and onDestroy
		// unregisters it under the same condition.
		if (shakeEnabled) {
			sensorManager.registerListener(
							shakeDetector,
							shakeSensor,
							SensorManager.SENSOR_DELAY_UI);
		}

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

	}

	/**
	 * Tears down in order the projection, the receiver, the sensor, every overlay and the running
	 * recorder, then clears both handlers.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.warn(TAG, "onDestroy");

		stopProjection();
		unregisterActionReceiver();

		if (shakeEnabled) {
			sensorManager.unregisterListener(shakeDetector);
		}

		removeWidgetView();
		removeCaptureView();
		removeWaitingView();

		if (projectionMode == 0 || screenCapturer != null) {
			if (screenCapturer != null) {
				screenCapturer.stopCapture();
				screenCapturer = null;
			}
		} else {
			if (screenRecorder != null) {
				screenRecorder.stopRecording();
				screenRecorder = null;
			}
		}


		// Clearing the queue stops delayed messages such as HANDLE_FINISH or the countdown from
		// running after the service is gone.
		serviceHandler.removeCallbacksAndMessages(null);
		mainHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Creates a separate channel with id "TouchShot" at default importance; the foreground
	 * notification itself uses channel "001".
	 */
	private void createNotificationChannel2() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.notification_channel_name);
			String description = getString(R.string.notification_channel_name);
			NotificationChannel channel = NotificationChannels.create("TouchShot", name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Idempotent: a second call finds null and does nothing.
	 */
	private void releaseVirtualDisplay() {
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
	}

	/**
	 * Returns the save folder without a trailing slash, because createFileName starts names with
	 * "/"; for "/a/b/" it returns "/a/b", so the file becomes "/a/b/name.mp4". Null or empty
	 * values pass through unchanged.
	 */
	private String getSaveFilePath() {
		AppLogger.info(TAG, "mSaveFileLocation = " + saveFileLocation);
		String path = saveFileLocation;

		if (path != null && path.length() > 0) {
			try {
				int len = path.length();
				int index = path.lastIndexOf('/');
				String temp = path.substring(len - 1);

				AppLogger.info(TAG, "filename = " + path);
				AppLogger.info(TAG, "len = " + len + ", index = " + index + ", temp = " + temp);

				// Only one trailing slash is removed; "/a/b//" becomes "/a/b/".
				if ("/".equals(temp)) {
					path = path.substring(0, len - 1);
				}

			} catch (Exception e) {
				AppLogger.error(TAG, "error = " + e.toString());
				// path 를 기본 쪽으로 변경
				path = AppLogger.getDefaultSavePath(context, null);
			}
		}
		AppLogger.info(TAG, "return fullpath = " + path);
		return path;
	}

	/**
	 * Registers once; a second call returns while screenReceiver is set.
	 */
	private void registerActionReceiver() {
		if (screenReceiver != null)
			return;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jallanex.utils.takescreen.mediaprojection");
		filter.addAction("com.jallanex.utils.takescreen.stopservice");
		filter.addAction("com.jallanex.utils.takescreen.capture");
		filter.addAction("com.jallanex.utils.takescreen.record_start");
		filter.addAction("com.jallanex.utils.takescreen.record_stop");
		filter.addAction("com.jallanex.utils.takescreen.draw_after_capture");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AppLogger.warn(TAG, "broadcast Receiver " + intent.getAction());

				// Permission result from GetMediaProjectionActivity: stores the result intent and
				// code plus screen density and size, falling back to 1080 by 1920 when extras are
				// missing.
				if (intent.getAction().equals("com.jallanex.utils.takescreen.mediaprojection")) {
					// get media projection result
					projectionIntent = intent;

					projectionResultCode = intent.getIntExtra("mp_code", 0);
					AppLogger.error(TAG, "mMediaProjectionIntent = " + projectionIntent);
					AppLogger.error(TAG, "resultCode = " + projectionResultCode);

					densityDpi = intent.getIntExtra("mp_density", 1);
					screenWidth = intent.getIntExtra("mp_width", 1080);
					screenHeight = intent.getIntExtra("mp_height", 1920);

					AppLogger.info(TAG, "mMediaProjection = " + mediaProjection);
					boolean check_analytics = initAnalytics();

					if (!check_analytics) {
						Toast.makeText(RecordService.this.context, getString(R.string.error_analytics_msg), Toast.LENGTH_LONG).show();
						openMainActivity();
						stopSelf();
						return;
					}

					// On success the widget is shown first and the MediaProjection is created one
					// second later on the main looper; on refusal the service opens the main
					// screen and stops.
					if (projectionResultCode == RESULT_OK) {

						sendShowWidgetMessage();

						// create media projection
						projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
						// Until this runs, mediaProjection stays null; a failure here is only
						// logged and leaves it null.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									mediaProjection = projectionManager.getMediaProjection(projectionResultCode, projectionIntent);
								} catch (Exception e) {
									AppLogger.warn(TAG, "media projection error:");
									AppLogger.warn(TAG, e.toString());
								}
							}
						}, 1000);
					} else {
						openMainActivity();
						stopSelf();
					}

				} else if (intent.getAction().equals("com.jallanex.utils.takescreen.stopservice")) {

					// Closes any open system dialog or shade before tearing down.
					sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					stopProjection();

					// false sends the finish step to the main screen rather than the editor.
					stopRequested = false;
					serviceHandler.sendEmptyMessageDelayed(HANDLE_FINISH, 100);

				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					// screenOff tracks display state from the screen off, screen on and
					// user-present broadcasts.
					AppLogger.error(TAG, "rcv ACTION_SCREEN_OFF");
					screenOff = true;

				} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) || (intent.getAction().equals(Intent.ACTION_SCREEN_ON))) {
					AppLogger.error(TAG, "rcv ACTION_USER_PRESENT ACTION_SCREEN_ON");
					screenOff = false;

				} else if (intent.getAction().equals("com.jallanex.utils.takescreen.record_start")) {
					// A broadcast start always goes through the two-second countdown, unlike the
					// widget button which starts at once.
					AppLogger.error(TAG, "rcv SERVICE_RECORD_START_INTENT");
					sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					// 카운트 다운 실행
					showRecordWaitingView();


				} else if (intent.getAction().equals("com.jallanex.utils.takescreen.record_stop")) {
					AppLogger.error(TAG, "rcv SERVICE_RECORD_STOP_INTENT");
					sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					// Ignored during the first second after a start, while recordInitialized is
					// false.
					if (recordInitialized) {
						stopRecordAndNotify(false);
					}
				}
			}
		};
		// From API 33 RECEIVER_NOT_EXPORTED keeps the receiver to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

			this.registerReceiver(screenReceiver, filter, RECEIVER_NOT_EXPORTED);

		} else {
			// Before it, only senders holding the app's signature permission reach it.
			this.registerReceiver(screenReceiver, filter, com.jallanex.utils.takescreen.Manifest.permission.COMMAND, null);
		}
	}

	/**
	 * Shows or hides the exit, edit and menu buttons together by buttonsVisible; a long press on
	 * start_record in the capture widget toggles it.
	 */
	public void updateButtonVisibility() {
		if (widgetView != null) {
			ImageButton ibExit = widgetView.findViewById(R.id.exit);
			ImageButton ibStart = widgetView.findViewById(R.id.start_edit);
			ImageButton ibMenu = widgetView.findViewById(R.id.menu);
			if (buttonsVisible) {
				ibExit.setVisibility(View.VISIBLE);
				ibStart.setVisibility(View.VISIBLE);
				ibMenu.setVisibility(View.VISIBLE);
			} else {
				ibExit.setVisibility(View.GONE);
				ibStart.setVisibility(View.GONE);
				ibMenu.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Drags the widget with one finger and saves its spot on release; returning false on every
	 * path leaves the event unconsumed, so click and long-click listeners still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// v : 클릭, 터치된 뷰

		if (captureBusy) return false;

		// A drag begins only after the finger has gone 5 px from where it touched down.
		final int detectDiff = 5;
		// These differences use the last position before this event is applied; after a down at x
		// 100, moves to 103 and 106 give 0 and 3 and don't move the window, the move to 109 gives
		// 6 and shifts it by 3.
		final int diffX = lastTouchX - downTouchX;
		final int diffY = lastTouchY - downTouchY;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				AppLogger.error(TAG, "onTouch ACTION_DOWN");

				lastTouchX = (int) event.getRawX();
				lastTouchY = (int) event.getRawY();

				downTouchX = lastTouchX;
				downTouchY = lastTouchY;

				touchMoved = false;

				break;

			case MotionEvent.ACTION_UP:
				AppLogger.error(TAG, "onTouch ACTION_UP mMoved=" + touchMoved);

				// A tap without a drag saves nothing.
				if (touchMoved == true) {
					touchMoved = false;
					saveWidgetPosition();
				}

				break;

			case MotionEvent.ACTION_MOVE:
				int dx = ((int) event.getRawX()) - lastTouchX;
				int dy = ((int) event.getRawY()) - lastTouchY;

				lastTouchX = (int) event.getRawX();
				lastTouchY = (int) event.getRawY();

				if (Math.abs(diffX) >= detectDiff || Math.abs(diffY) >= detectDiff) {
					// Multi-touch moves are ignored but still update lastTouchX and lastTouchY.
					if (event.getPointerCount() == 1) {
						// 이동
						windowParams.x += dx;
						windowParams.y += dy;

						if (widgetView != null) {
							windowManager.updateViewLayout(widgetView, windowParams);
						}

						touchMoved = true;
					}
				}
				break;
		}
		return false;
	}

	/**
	 * Builds the output path, moves the widget into stop mode at the chosen corner, opens a
	 * one-second window in which stops are ignored, then starts the recorder or capturer.
	 */
	public void startRecord() {

		// canStartRecord is false while a stop is in progress.
		if (!canStartRecord) return;

		AppLogger.debug(TAG, "startRecord ...........");
		recordInitialized = false;

		String filename = createFileName();

		// The folder comes back without a trailing slash and the name starts with one, giving
		// exactly one separator.
		outputFile = new File(getSaveFilePath() + filename);

		if (widgetView != null) {
			ImageButton start = widgetView.findViewById(R.id.start_record);
			ImageButton exit = widgetView.findViewById(R.id.exit);
			ImageButton stop = widgetView.findViewById(R.id.stop_record);
			ImageButton menu = widgetView.findViewById(R.id.menu);
			FrameLayout mainWidget = widgetView.findViewById(R.id.main_widget);

			if (start != null) {
				start.setVisibility(View.GONE);
			}
			if (exit != null) {
				exit.setVisibility(View.GONE);
			}

			if (stop != null) {
				stop.setVisibility(View.VISIBLE);
			}

			if (menu != null) {
				menu.setVisibility(View.GONE);
			}
			if (mainWidget != null) {
				mainWidget.setBackground(null);
			}


			// Saved so stopRecordAndNotify can put the widget back.
			prevWindowX = windowParams.x;
			prevWindowY = windowParams.y;

			AppLogger.info(TAG, "prev x = " + prevWindowX + ", prev y = " + prevWindowY);


			// Offsets are from the screen centre, so half the size reaches the edge; on a 1080 by
			// 1920 screen position 4 gives (540, 960).
			if (stopButtonPosition == 1) {
				// LEFT TOP
				windowParams.x = -(screenWidth / 2);
				windowParams.y = -(screenHeight / 2);
			} else if (stopButtonPosition == 2) {
				// LEFT BOTTOM
				windowParams.x = -(screenWidth / 2);
				windowParams.y = (screenHeight / 2);
			} else if (stopButtonPosition == 3) {
				// RIGHT TOP
				windowParams.x = (screenWidth / 2);
				windowParams.y = -(screenHeight / 2);
			} else if (stopButtonPosition == 4) {
				// RIGHT BOTTOM
				windowParams.x = (screenWidth / 2);
				windowParams.y = (screenHeight / 2);
			}

			AppLogger.info(TAG, "x = " + windowParams.x + ", y = " + windowParams.y);


			windowManager.updateViewLayout(widgetView, windowParams);

			LinearLayout ll = widgetView.findViewById(R.id.stop_widget);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
			ll.startAnimation(animation);
		}

		// Until this message runs, the stop button and the record_stop broadcast do nothing.
		serviceHandler.sendEmptyMessageDelayed(HANDLE_RECORD_INIT_COMPLETE, 1000);


		AppLogger.info(TAG, "mRecordAudio = " + recordAudio);

		RecordConfig config = new RecordConfig(context, 2);

		// Below API 26 the config chooses; above API 30 the capturer is used; from 26 to 30 the
		// MediaRecorder path runs.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

			if (config.recorderType == 2) {
				startScreenCapturer(config);
			} else {
				startMediaRecorder(config);
			}
		}else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
			startScreenCapturer(config);
		} else {
			startMediaRecorder(config);
		}

		AppLogger.countUsage(2, context);

	}

	/**
	 * Swaps width and height in place; onConfigurationChanged calls it only when the current pair
	 * disagrees with the orientation.
	 */
	public void swapScreenSize() {
		int temp = screenWidth;
		screenWidth = screenHeight;
		screenHeight = temp;
	}

	/**
	 * Converts dp to pixels with the device density; 24 dp at density 2.75 gives 66.0.
	 */
	public float dpToPixel(int dp) {
		float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
		AppLogger.error(TAG, "DpToPixel dp = " + dp + ", pixel = " + pixel);
		return pixel;
	}

	/**
	 * Shares resultUri through the system chooser, with the MIME type taken from the same quality
	 * threshold that picks the file extension.
	 */
	public void shareImage() {
		Intent intent = new Intent(Intent.ACTION_SEND);

		Bitmap.CompressFormat format = getImageFormat();

		if (format == Bitmap.CompressFormat.JPEG) {
			intent.setType("image/jpeg");
		} else {
			intent.setType("image/png");
		}

		intent.putExtra(Intent.EXTRA_STREAM, resultUri);

		// NEW_TASK is needed because the activity is started from a service, not from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent resultIntent = PendingIntent.getActivity(this, 101,
				Intent.createChooser(intent, getString(R.string.share_image)),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		try {
			resultIntent.send();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Also clears captureBusy, which reopens the widget's buttons and dragging after the result
	 * popup.
	 */
	public void removeCaptureView() {
		if (captureView != null) {
			windowManager.removeView(captureView);
			captureView = null;
		}

		captureBusy = false;

	}

	/**
	 * Null-guarded and clears the field, so repeated calls are harmless.
	 */
	public void removeWaitingView() {
		if (waitingView != null) {
			windowManager.removeView(waitingView);
			waitingView = null;
		}
	}

	public void removeWidgetView() {
		if (widgetView != null) {
			windowManager.removeView(widgetView);
			widgetView = null;
		}
	}

	/**
	 * Handles the widget and result-popup buttons; clicks within 700 ms of the last accepted one
	 * are dropped.
	 */
	@Override
	public void onClick(View v) {
		// 더블 클릭 체크
		if ((SystemClock.elapsedRealtime() - lastClickTime) < 700L) {
			return;
		}
		// The time is stored only for accepted clicks, so a steady stream of fast taps keeps being
		// rejected until a 700 ms gap.
		lastClickTime = SystemClock.elapsedRealtime();

		// Any of the three popup buttons first removes the popup and re-shows the widget;
		// capture_exit has no case of its own below.
		if (v.getId() == R.id.capture_edit ||
						v.getId() == R.id.capture_exit ||
						v.getId() == R.id.capture_set) {
			// 팝업을 제거하자.
			removeCaptureView();

			// 위젯 을 다시 화면에 그리자
			sendShowWidgetMessage();
		}

		switch (v.getId()) {
			case R.id.capture_edit:
				shareImage();
				break;
			case R.id.capture_set:
				// Finishing with stopRequested opens the editor on the saved image.
				stopRequested = true;
				serviceHandler.sendEmptyMessageDelayed(HANDLE_FINISH, 100);
				break;
			// No break: after setting stopRequested this case falls through to start_record and
			// starts a recording.
			case R.id.start_edit:
				if (captureBusy) return;
				stopRequested = true;
			case R.id.start_record: {
				if (captureBusy) return;
				AppLogger.debug(TAG, "onClick take ");
				if (canStartRecord) {
					startRecord();
				}
				break;
			}
			case R.id.stop_record:
				if (captureBusy) return;
				AppLogger.debug(TAG, "onClick stop " + this);
				// Ignored during the first second of a recording.
				if (recordInitialized) {
					stopRecordAndNotify(false);
				}
				break;
			case R.id.exit:
				if (captureBusy) return;
				AppLogger.debug(TAG, "onClick exit ");
				// Exit stops the projection before the finish step opens the main screen.
				stopProjection();
				stopRequested = false;
				serviceHandler.sendEmptyMessageDelayed(HANDLE_FINISH, 100);
				break;

			default:
				break;

		}
	}

	/**
	 * Keeps screenWidth as the wider side in landscape and the narrower in portrait; rotating a
	 * 1080 by 1920 portrait pair to landscape swaps it to 1920 by 1080.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = this.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			AppLogger.info(TAG, "PORTRAIT");
			if (screenWidth > screenHeight) {
				swapScreenSize();
			}
		} else {
			AppLogger.info(TAG, "LANDSCAPE");
			if (screenHeight > screenWidth) {
				swapScreenSize();
			}
		}
	}

	/**
	 * Names the file from the current time to the second, with a leading "/"; two files made in
	 * the same second would get the same name.
	 */
	public String createFileName() {
		DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date now = new Date();
		String filename = "";

		// Quality settings 0 to 2 give JPEG, 3 and up give PNG, matching getImageFormat;
		// recordings get .mp4.
		if (serviceType == REQ_CAPTURE) {
			if (captureQuality < 3) {
				filename = "/" + df.format(now) + ".jpg";
			} else {
				filename = "/" + df.format(now) + ".png";
			}
		} else {
			filename = "/" + df.format(now) + ".mp4";
		}

		return filename;
	}

	public Bitmap.CompressFormat getImageFormat() {
		if (captureQuality < 3) {
			return Bitmap.CompressFormat.JPEG;

		}

		return Bitmap.CompressFormat.PNG;
	}

	/**
	 * Starts GetMediaProjectionActivity, whose result comes back as the mediaprojection broadcast
	 * handled in registerActionReceiver.
	 */
	public void launchMediaProjectionRequest() {

		PendingIntent resultIntent = PendingIntent.getActivity(this, 103, new Intent(this, GetMediaProjectionActivity.class),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		try {
			resultIntent.send();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads every setting from the "prefs" file into fields; it runs once in onCreate, so changes
	 * made elsewhere take effect on the next service start.
	 */
	public void loadSettings() {
		AppLogger.debug(TAG, "getSettingsValue");
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		captureArea = prefs.getInt("capture_area", 0);
		captureQuality = prefs.getInt("capture_quality", 0);
		recordResolution = prefs.getInt("record_resolution", 0);
		recordBitRate = prefs.getInt("record_bit_rate", 0);
		recordFrameRate = prefs.getInt("record_frame_rate", 0);
		savedInfoDisplay = prefs.getBoolean("saved_info_display", false);
		recordAudio = prefs.getBoolean("record_audio", false);
		stopButtonPosition = prefs.getInt("stop_button_position", 0);
		useDefaultSave = prefs.getBoolean("use_default_save", true);
		saveFileLocation = prefs.getString("save_file_location", "");
		// -10000 is the no-saved-position marker that showWidgetView checks.
		captureLayoutX = prefs.getInt("capture_layout_x", -10000);
		captureLayoutY = prefs.getInt("capture_layout_y", -10000);
		recordLayoutX = prefs.getInt("record_layout_x", -10000);
		recordLayoutY = prefs.getInt("record_layout_y", -10000);

		widgetTransparency = prefs.getInt("widget_transparency", 26);
		widgetSize = prefs.getInt("widget_size", 10);

		widgetBaseSize = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.widget_base_size);
		// The widget's button size comes from the size setting and the base dimension; alpha comes
		// from the transparency setting.
		widgetPixelSize = AppLogger.scaleWidgetSize(widgetSize, widgetBaseSize);
		widgetAlpha = AppLogger.toAlpha(widgetTransparency);

		captureOverlayEnabled = prefs.getBoolean("capture_overlay", true);
		shakeEnabled = prefs.getBoolean("capture_shake", false);
		showResultPopup = prefs.getBoolean("show_result_popup", true);
		recordOverlayEnabled = prefs.getBoolean("record_overlay", true);

		captureMarginX = (int) dpToPixel(24);
		captureMarginY = (int) dpToPixel(44);

		// Area 0 clears both margins, 1 keeps only the 24 dp horizontal margin, 2 keeps only the
		// 44 dp vertical one, other values keep both.
		if (captureArea == 0) {
			captureMarginX = 0;
			captureMarginY = 0;
		} else if (captureArea == 1) {
			captureMarginY = 0;
		} else if (captureArea == 2) {
			captureMarginX = 0;
		}

		AppLogger.debug(TAG, "mCaptureLayoutX = " + captureLayoutX);
		AppLogger.debug(TAG, "mCaptureLayoutY = " + captureLayoutY);
		AppLogger.debug(TAG, "mRecordLayoutX = " + recordLayoutX);
		AppLogger.debug(TAG, "mRecordLayoutY = " + recordLayoutY);

		captureVibrate = prefs.getBoolean("capture_vibe", false);
	}

	/**
	 * Makes a saved file visible to media apps; returns at once for a null URI.
	 */
	public void scanMediaFile(Uri inputUri) {
		if (inputUri == null)
			return;

		// Below API 29 a scan broadcast is sent; from 29 the URI's path is turned into a File and
		// passed to MediaScanner.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, inputUri);
			sendBroadcast(mediaScanIntent);

		} else {
			// This treats the URI path as a file path; any scan error is printed and not passed
			// on.
			File f = new File(inputUri.getPath());

			Log.d("TakeScreen", "broadcast : " + f.getAbsolutePath());

			MediaScanner msInstance = MediaScanner.getInstance(getApplicationContext());
			try {
				msInstance.scanFile(f.getAbsolutePath());

			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println(":::: Media Scan ERROR:::: = " + ex);

			}
		}
	}


	public boolean initAnalytics() {
		analytics = FirebaseAnalytics.getInstance(context);
		return true;
	}

	/**
	 * Stores the widget's centre as an offset from the screen centre, the same origin
	 * startRecord's corner positions use, under capture or record keys by type.
	 */
	public void saveWidgetPosition() {
		// Posted to the main looper so the view's location is read after the latest layout update.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				int x = 0;
				int y = 0;
				if (widgetView != null) {

					final int[] loc = new int[2];
					widgetView.getLocationOnScreen(loc);

					// The on-screen left edge plus half the view width gives the centre; on a
					// 1080-wide screen a 120-wide widget at left 900 stores x 420.
					x = (loc[0] - (screenWidth / 2)) + (widgetView.getWidth() / 2);
					y = (loc[1] - (screenHeight / 2)) + (widgetView.getHeight() / 2);

					// apply writes in the background; the fields are updated too, so the next
					// showWidgetView in this session uses the new spot.
					SharedPreferences.Editor editor = prefs.edit();
					// 타입 별 구분 캡쳐/녹화
					if (serviceType == REQ_CAPTURE) {
						editor.putInt("capture_layout_x", x);
						editor.putInt("capture_layout_y", y);
						captureLayoutX = x;
						captureLayoutY = y;
					} else {
						editor.putInt("record_layout_x", x);
						editor.putInt("record_layout_y", y);
						recordLayoutX = x;
						recordLayoutY = y;
					}

					editor.apply();

					AppLogger.error(TAG, "savePosition (" + x + " ," + y + ")");
				}
			}
		});


	}

	/**
	 * Builds and adds the floating widget for the current type unless its overlay setting is off;
	 * it sets projectionMode to 0 below API 23 and 1 otherwise, restores the saved position and
	 * wires the buttons to onClick and onTouch.
	 */
	public void showWidgetView() {
		AppLogger.debug(TAG, "showWidgetView");

		if (serviceType == REQ_CAPTURE && !captureOverlayEnabled) {
			return;
		} else {
			if (serviceType == REQ_RECORD && !recordOverlayEnabled) {
				return;
			}
		}

		// judge whether to use SCREENCAP_MEDIAPROJECTION
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			projectionMode = 0;
		} else {
			projectionMode = 1;
		}

		// The old reference is dropped without removing its window; callers remove the widget
		// first where one is showing.
		widgetView = null;
		// 캡쳐/녹화 각각 위젯 설정

		if (serviceType == REQ_CAPTURE) {
			widgetView = View.inflate(this, R.layout.widget_capture, null);
		} else {
			widgetView = View.inflate(this, R.layout.widget_capture_recording, null);
		}

		widgetView.setOnTouchListener(this);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			windowParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);

		} else {
			windowParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);

		}


		// 캡쳐/녹화 위치 정보 설정
		if (serviceType == REQ_CAPTURE) {
			// Without a saved spot the window stays at its default position.
			if (captureLayoutX != -10000) {
				windowParams.x = captureLayoutX;
				windowParams.y = captureLayoutY;
			}
		} else {
			if (recordLayoutX != -10000) {
				windowParams.x = recordLayoutX;
				windowParams.y = recordLayoutY;
			}
		}

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.addView(widgetView, windowParams);

		// Buttons
		LinearLayout.LayoutParams buttonLLParam = new LinearLayout.LayoutParams(widgetPixelSize, widgetPixelSize);

		// 타입별 핸들러 설정
		if (serviceType == REQ_CAPTURE) {

			// All four buttons get the same square size, widgetPixelSize on each side, and both
			// listeners, so each can be tapped or used to drag.
			int[] buttonIDs = {R.id.start_record, R.id.start_edit, R.id.exit, R.id.menu};

			for (int id : buttonIDs) {
				ImageButton button = widgetView.findViewById(id);

				button.setOnClickListener(this);
				button.setOnTouchListener(this);
				button.setLayoutParams(buttonLLParam);

			}

			// A long press here hides or shows the other buttons instead of starting a capture.
			ImageButton button = widgetView.findViewById(R.id.start_record);
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					buttonsVisible = !buttonsVisible;
					updateButtonVisibility();
					return true;
				}
			});

			updateButtonVisibility();

		} else {

			// The recording widget has no edit button; its stop button starts hidden and appears
			// only in startRecord.
			int[] buttonIDs = {R.id.start_record, R.id.exit, R.id.menu};

			for (int id : buttonIDs) {
				ImageButton button = widgetView.findViewById(id);

				button.setOnClickListener(this);
				button.setOnTouchListener(this);
				button.setLayoutParams(buttonLLParam);
			}

			//녹화타입 stop Record
			ImageButton ibStop = widgetView.findViewById(R.id.stop_record);
			// The stop button gets a click listener but no touch listener, so it can't be used to
			// drag the widget.
			if (ibStop != null) {
				ibStop.setOnClickListener(this);
				ibStop.setVisibility(View.GONE);
			}

		}

		// The stored transparency is applied to the whole widget.
		widgetView.setAlpha(widgetAlpha);

		// Starts the background's cross-fade over 700 ms; stopRecordAndNotify runs the same
		// transition when restoring the widget.
		FrameLayout frameLayout = widgetView.findViewById(R.id.main_widget);
		((TransitionDrawable) frameLayout.getBackground()).startTransition(700);
	}


	/**
	 * Applies the same overlay-setting gate as showWidgetView, then shows the widget 100 ms later
	 * through HANDLE_SHOW_WIDGET.
	 */
	public void sendShowWidgetMessage() {
		AppLogger.debug(TAG, "sendShowWidgetView");

		if (serviceType == REQ_CAPTURE && !captureOverlayEnabled) {
			return;
		} else {
			if (serviceType == REQ_RECORD && !recordOverlayEnabled) {
				return;
			}
		}

		// Going through the handler runs showWidgetView on the handler's thread after the popup or
		// countdown view has been removed.
		serviceHandler.sendEmptyMessageDelayed(HANDLE_SHOW_WIDGET, 100);
	}

	/**
	 * Adds no message handling; it only gives posted runnables the main looper.
	 */
	static class MainHandler extends Handler {

		MainHandler(Looper looper) {
			super(looper);
		}
	}

}
