/*
 * Runs a full-screen overlay window for camera capture, built on the shared state and helpers of
 * BaseCapService. showWidgetView inflates the layout, adds it to the WindowManager as a
 * non-focusable translucent overlay, and routes the clicks and touches of four buttons back to
 * this service. onClick maps each button to stopping, exiting or taking a capture, using the base
 * class's busy, exitRequested, mode and handler; the exits and stops post message 2 after 100 ms.
 * onTouch drags the overlay by changing its layout position, using touch fields kept between
 * events.
 */
package com.jallanex.utils.takescreen.capture;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.jallanex.utils.takescreen.R;
import logging.AppLogger;

public class CameraCapService extends BaseCapService {
    @Override
    public void showWidgetView(int r_Id) {
        super.showWidgetView(r_Id);
        AppLogger.warn("TakeScreen:CameraCapService", "showWidgetView");

        widgetView = null;

        widgetView = View.inflate(this, R.layout.service_camera_capture, null);
        widgetView.setOnTouchListener(this);

        // TYPE_APPLICATION_OVERLAY is required for overlays from Android 8, and TYPE_PHONE is used
        // before it. MATCH_PARENT makes the overlay cover the screen, and FLAG_NOT_FOCUSABLE
        // leaves key input to the window beneath.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // Oreo Android version 8
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(widgetView, layoutParams);

        // Each id must exist in service_camera_capture, or findViewById returns null and the
        // listener call throws.
        int[] buttonIds = {R.id.btn_capture, R.id.btn_take2_camera, R.id.btn_exit, R.id.btn_exit_camera};

        for (int id : buttonIds) {
            ImageButton button = widgetView.findViewById(id);
            button.setOnClickListener(this);
            button.setOnTouchListener(this);

        }

    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_stop:
                // While busy, stop does nothing; otherwise it only logs.
                if (busy)
                    return;

                AppLogger.warn("TakeScreen:CameraCapService", "onClick stop " + this);
                break;

            case R.id.btn_stop_capture:
                // Stops the service, removes the overlay, and posts message 2 with exitRequested
                // cleared.
                stopCapService();
                removeWidgetView();
                exitRequested = false;
                handler.sendEmptyMessageDelayed(2, 100);
                break;
            case R.id.btn_close:
                // Close keeps the overlay and sets exitRequested before posting message 2.
                exitRequested = true;
                handler.sendEmptyMessageDelayed(2, 100);
                break;
            case R.id.btn_exit:
            case R.id.btn_exit_camera:
                if (busy)
                    return;
                AppLogger.warn("TakeScreen:CameraCapService", "onClick exit ");
                removeWidgetView();
                exitRequested = false;
                handler.sendEmptyMessageDelayed(2, 100);
                break;

            case R.id.btn_capture_exit:
                if (busy)
                    return;
                exitRequested = true;
                // falls through: take the capture, then exit
            case R.id.btn_capture:
            case R.id.btn_take2_camera:
                if (busy)
                    return;
                AppLogger.warn("TakeScreen:CameraCapService", "onClick take ");
                // Captures are taken only in mode 0. In any other mode a click only logs, and
                // btn_capture_exit still leaves exitRequested set.
                if (mode == 0) {
                    takeCapture(100);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (busy)
            return false;

        // dX and dY come from the touch point stored by the previous event, so the move threshold
        // lags one event behind. For example, down at x=100 and moves to 103, 108 and 112 give dX
        // of 0, then 3, so the first two moves return early. On the third, dX is 8, and the window
        // shifts only by the last step, 4 pixels.
        int dX = touchX - downX;
        int dY = touchY - downY;
        int movedX;
        int movedY;
        WindowManager.LayoutParams params;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                AppLogger.error("TakeScreen:CameraCapService", "onTouch ACTION_DOWN");
                touchX = (int) event.getRawX();
                touchY = (int) event.getRawY();
                downX = touchX;
                downY = touchY;
                moved = false;
                break;
            case MotionEvent.ACTION_UP:
                AppLogger.error("TakeScreen:CameraCapService", "onTouch ACTION_UP mMoved=" + moved);
                // Release only clears the drag flag; no position is stored here.
                if (moved) {
                    moved = false;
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

                // Only single-finger moves reposition the overlay, and only then is moved set.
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
        // Never consumes the event, so the buttons still receive their clicks.
        return false;
    }


}
