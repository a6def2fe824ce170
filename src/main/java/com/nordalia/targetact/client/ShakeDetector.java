/*
 * Recognizes a gesture made of a flip, three hard shakes and a second flip from sensor events read
 * as m/s², and reports it by calling onShake(true). phase moves through 0 (first flip), 1 (shakes)
 * and 2 (second flip), and axisPhase tracks face up and face down. lastEventTime is shared by the
 * shake debounce and the flip throttle.
 */
package com.nordalia.targetact.client;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        public void onShake(boolean isFlip);
    }

    private ShakeListener listener;

    private int phase = 0;
    private int axisPhase = 0;
    private int flipCount = 0;
    private float lastValue = 0.0f;
    private long lastEventTime;
    private int shakeCount;
    private int reserved = 0;
    private boolean flipping = false;
    private boolean armed = true;
    private long flipTime = 0;

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Nothing to do here
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Skip the flip check if
        // 1. We are not in the required phases
        // or
        // 2. This is disarmed
        if (phase != 0 && phase != 2 || !armed) {
            // Shake check, only once the flip phase has completed and detection is disarmed
            if (phase == 1 && !armed) {
                if (listener != null) {
                    // getting x, y, z values
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];

                    float gX = x / SensorManager.GRAVITY_EARTH;
                    float gY = y / SensorManager.GRAVITY_EARTH;
                    float gZ = z / SensorManager.GRAVITY_EARTH;

                    // magnitude of the acceleration in g
                    float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

                    // At rest this is about 1 g; x = 20, y = 15, z = 9.8 gives about 2.74 g, just
                    // over the threshold.
                    if (gForce > 2.7f) {
                        final long now = System.currentTimeMillis();
                        if (lastEventTime + 300 > now) {
                            return;
                        }

                        // Shakes closer than 300 ms are dropped above, and a gap over 3 s restarts
                        // the count, so each of the three shakes must come within 3 s of the
                        // previous one.
                        if ((lastEventTime + 3000) < now) {
                            shakeCount = 0;
                        }
                        lastEventTime = now;

                        shakeCount++;
                        if (shakeCount > 2) {
                            phase = 2;
                            armed = true;
                            flipping = false;
                        }
                    }
                }
            }

            return;
        }

        // Ignore events within 0.1s of the last handled one
        long now = System.currentTimeMillis();
        if (lastEventTime + 100 > now) {
            return;
        }

        float z = event.values[2];
        // z in (9, 10) is face up; a flip counts only on the change from face down to face up
        // (axisPhase 2), and only once until the shakes rearm detection.
        if (z > 9 && z < 10) { // phone is face up
            if (!flipping && axisPhase == 2) {
                flipping = true;
                flipCount += 1;
                armed = false;

                phase = 1;

                flipTime = System.currentTimeMillis();
            }
            lastEventTime = now;
            axisPhase = 1;
        }
        else if (z > -10 && z < -9 && axisPhase == 1) { // phone is face down
            lastEventTime = now;
            axisPhase = 2;
        }

        // Trace: up, down, up counts flip 1 and enters phase 1; three shakes give phase 2; down,
        // up counts flip 2 and this block fires in the same call, which requires a listener to
        // have been set.
        if (flipCount == 2) {
            listener.onShake(true);
            phase = 0;
            flipCount = 0;
            flipping = false;
            armed = true;
        }

        // flipTime is never cleared, so the second flip must land within 10 s of the first; this
        // check runs only on the flip path.
        if (flipTime != 0 && now - flipTime > 10000) { // 10 seconds
            phase = 0;
            flipCount = 0;
            flipping = false;
            armed = true;
        }
    }
}
