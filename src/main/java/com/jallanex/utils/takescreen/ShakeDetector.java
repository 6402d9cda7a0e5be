/*
 * Turns accelerometer readings into shake counts. Each event's acceleration is converted to g and
 * its magnitude compared with 2.7 g. Peaks within 500 ms of the last counted shake are ignored.
 * The count restarts after a gap of more than 3 s.
 */
package com.jallanex.utils.takescreen;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    public interface ShakeListener {
        void onShake(int totalShakes);
    }

    private ShakeListener listener;
    private int shakeCount;
    private long lastShakeTime;

    public void setOnShakeListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener != null) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            float gForce = (float) Math.sqrt((gX * gX) + (gY * gY) + (gZ * gZ));
            // The device at rest reads about 1 g, so only strong jolts pass this test.
            if (gForce > 2.7f) {
                final long now = System.currentTimeMillis();
                // For example, peaks 200 ms after a counted shake are dropped, so one jerk is
                // counted only once.
                if (lastShakeTime + 500 > now) {
                    return;
                }
                if (lastShakeTime + 3000 < now) {
                    // For example, shakes 1 s apart report 1, 2, 3, and a shake after a 4 s pause
                    // reports 1 again.
                    shakeCount = 0;
                }

                lastShakeTime = now;
                shakeCount++;
                Logger.logError("takescreen:shake", "call onShake");
                listener.onShake(shakeCount);
            }

        }
    }
}
