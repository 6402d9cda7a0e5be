/*
 * Runs the small floating capture widget as an overlay window, built on the state and helpers of
 * BaseCapService. showWidgetView places the widget at the center offset saved for the current
 * mode, sizes and wires its four buttons, and lets a long press on the capture button show or hide
 * the other three. Dragging in onTouch moves the window through WindowManager. On release,
 * savePosition stores the new offset in shared preferences and in the captureX/Y or recordX/Y
 * fields that the next showWidgetView reads. onClick debounces taps, then stops, closes, exits or
 * captures.
 */
package com.jallanex.utils.takescreen.capture;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jallanex.utils.takescreen.R;
import logging.AppLogger;

public class CapService extends BaseCapService {

    @Override
    public void showWidgetView(final int r_Id) {
        super.showWidgetView(r_Id);
        AppLogger.warn("TakeScreen:CapService", "showWidgetView");

        widgetView = null;

        widgetView = View.inflate(this, R.layout.service_capture, null);
        widgetView.setOnTouchListener(this);

        // WRAP_CONTENT sizes the window to the widget. TYPE_APPLICATION_OVERLAY is required for
        // overlays from Android 8, and TYPE_PHONE is used before it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // earlier than Oreo Android version 8
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // -10000 means no saved position
        if (mode == 0) {
            // Capture and record modes keep separate saved offsets; without one, the window keeps
            // its default position.
            if (captureX != -10000) {
                layoutParams.x = captureX;
                layoutParams.y = captureY;
            }
        } else {
            if (recordX != -10000) {
                layoutParams.x = recordX;
                layoutParams.y = recordY;
            }
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(widgetView, layoutParams);

        // One square buttonSize by buttonSize params object is shared by all four buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        int[] buttonIds = {R.id.btn_capture, R.id.btn_capture_exit, R.id.btn_exit, R.id.btn_goto};

        for (int id : buttonIds) {
            ImageButton button = widgetView.findViewById(id);
            button.setOnClickListener(this);
            button.setOnTouchListener(this);
            button.setLayoutParams(params);
        }

        ImageButton btnCapture = widgetView.findViewById(R.id.btn_capture);
        btnCapture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Toggles only the other three buttons; the capture button itself stays shown.
                buttonsVisible = !buttonsVisible;
                updateButtonVisibility();
                return true; // 롱클릭 이벤트를 소비함
            }
        });

        // Applies the current buttonsVisible state to the new view so it starts shown or hidden to
        // match.
        updateButtonVisibility();
        widgetView.setAlpha(widgetAlpha);

        // The frame's background must be a TransitionDrawable or the cast throws; startTransition
        // fades from its first layer to its second over 700 ms.
        TransitionDrawable transition = (TransitionDrawable) ((FrameLayout) widgetView.findViewById(R.id.frame_back)).getBackground();
        transition.startTransition(700);
    }

    public void savePosition() {
        // Posted to anchorView, so the position is read later on that view's thread rather than
        // inside the touch event.
        anchorView.post(new Runnable() {
            @Override
            public void run() {
                if (widgetView != null) {
                    int[] location = new int[2];
                    widgetView.getLocationOnScreen(location);
                    // Stores the widget center as an offset from the center of a widgetWidth by
                    // widgetHeight area. For example, location (400, 300), widgetWidth 1080,
                    // widgetHeight 1920 and a view of 200 by 100 give centerX = 400 − 540 + 100 =
                    // −40 and centerY = 300 − 960 + 50 = −610.
                    int centerX = location[0] - widgetWidth / 2 + widgetView.getWidth() / 2;
                    int centerY = location[1] - widgetHeight / 2 + widgetView.getHeight() / 2;

                    SharedPreferences.Editor editor = prefs.edit();

                    // The fields are set along with the preferences because showWidgetView reads
                    // captureX/Y or recordX/Y when it places the widget.
                    if (mode == 0) {
                        editor.putInt("capture_layout_x", centerX);
                        editor.putInt("capture_layout_y", centerY);
                        captureX = centerX;
                        captureY = centerY;
                    } else {
                        editor.putInt("record_layout_x", centerX);
                        editor.putInt("record_layout_y", centerY);
                        recordX = centerX;
                        recordY = centerY;
                    }

                    // apply writes the preferences asynchronously, so the main thread is not
                    // blocked.
                    editor.apply();

                    AppLogger.error("TakeScreen:CapService", "savePosition (" + centerX + " ," + centerY + ")");
                }
            }
        });
    }

    public void updateButtonVisibility() {
        if (widgetView != null) {
            ImageButton btnExit = widgetView.findViewById(R.id.btn_exit);
            ImageButton btnCaptureExit = widgetView.findViewById(R.id.btn_capture_exit);
            ImageButton btnGoto = widgetView.findViewById(R.id.btn_goto);

            // GONE rather than INVISIBLE, so hidden buttons take no space and the wrap-content
            // window shrinks around the capture button.
            if (buttonsVisible) {
                btnExit.setVisibility(View.VISIBLE);
                btnCaptureExit.setVisibility(View.VISIBLE);
                btnGoto.setVisibility(View.VISIBLE);
            } else {
                btnExit.setVisibility(View.GONE);
                btnCaptureExit.setVisibility(View.GONE);
                btnGoto.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // ignore clicks within 700 ms of the previous one
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 700L)
            return;

        // Only accepted clicks update the time, so ignored taps do not extend the wait: taps at 0,
        // 500 and 800 ms accept the first and the third. elapsedRealtime is monotonic and ignores
        // wall-clock changes.
        lastClickTime = SystemClock.elapsedRealtime();

        // Stop, close and cancel first clear pending work and set state 3. Cancel has no case
        // below, so that is all it does.
        if (v.getId() == R.id.btn_stop_capture || v.getId() == R.id.btn_close || v.getId() == R.id.btn_cancel) {
            clearPending();
            setState(3);
        }

        switch (v.getId()) {
            case R.id.btn_stop:
                if (busy)
                    return;

                AppLogger.warn("TakeScreen:CapService", "onClick stop " + this);
                break;

            case R.id.btn_stop_capture:
                // Only stops the service; the widget stays and no message is posted.
                stopCapService();
                break;

            case R.id.btn_close:
                exitRequested = true;
                handler.sendEmptyMessageDelayed(2, 100);
                break;

            case R.id.btn_exit:
                if (busy)
                    return;
                AppLogger.warn("TakeScreen:CapService", "onClick exit ");

                // Removes the widget, clears exitRequested, and posts message 2 after 100 ms.
                removeWidgetView();
                exitRequested = false;


                handler.sendEmptyMessageDelayed(2, 100);
                break;

            case R.id.btn_capture_exit:
                if (busy)
                    return;
                // The busy check repeats in the fall-through, but busy cannot have changed in
                // between.
                exitRequested = true;
                // falls through: take the capture, then exit
            case R.id.btn_capture:
                if (busy)
                    return;
                AppLogger.warn("TakeScreen:CapService", "onClick take ");
                // The capture runs whatever the mode.
                takeCapture(100);

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (busy)
            return false;

        // dX and dY come from the previous event, so moves still within 5 pixels of the down
        // point, as measured at the last event, return early without moving the window.
        int dX = touchX - downX;
        int dY = touchY - downY;
        int movedX;
        int movedY;
        WindowManager.LayoutParams params;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                AppLogger.error("TakeScreen:CapService", "onTouch ACTION_DOWN");
                touchX = (int) event.getRawX();
                touchY = (int) event.getRawY();
                downX = touchX;
                downY = touchY;
                moved = false; // 움직이기 전에 초기화
                break;
            case MotionEvent.ACTION_UP:
                AppLogger.error("TakeScreen:CapService", "onTouch ACTION_UP mMoved=" + moved);
                if (moved) {
                    moved = false;
                    // Saves only after a real drag; a plain tap leaves the stored offset
                    // unchanged.
                    savePosition();
                    // The drag's release reaches the button as a cancel: no click, no long press.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    break;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                movedX = (int) event.getRawX() - touchX;
                movedY = (int) event.getRawY() - touchY;
                touchX = (int) event.getRawX();
                touchY = (int) event.getRawY();
                if ((Math.abs(dX) < 5) && (Math.abs(dY) < 5))
                    return false;

                // Only single-finger moves shift the window, and each shift is the step since the
                // last event.
                if (event.getPointerCount() == 1) {
                    params = layoutParams;
                    params.x = params.x + movedX;
                    params.y = params.y + movedY;

                    if (widgetView != null)
                        windowManager.updateViewLayout(widgetView, params);

                    moved = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            default:
                break;
        }
        // Returning false keeps click and long-click working on the buttons, except after a drag.
        return false;
    }
}
