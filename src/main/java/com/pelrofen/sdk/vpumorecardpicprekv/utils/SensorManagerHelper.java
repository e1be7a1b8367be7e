/*
 * Reports each accelerometer sample after the first as a shake or no shake by comparing it with
 * the previous sample. Listening starts when a listener is set. With no sensor service or no
 * accelerometer, no callback ever arrives.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇动检测：加速度变化超过阈值为抖动，否则为静止。设置监听时开始监听。
 */
public class SensorManagerHelper implements SensorEventListener {
    /**
     * Compared with the sum of the absolute per-axis changes, in the sensor's m/s² units.
     */
    private static final float SHAKE_THRESHOLD = 3.0f;

    private final SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private float lastX, lastY, lastZ;
    /**
     * False until the first sample, which is only stored because there is nothing to compare it
     * with yet.
     */
    private boolean hasLast;

    public interface OnShakeListener {
        void onShake();

        void onNoShake();
    }

    public SensorManagerHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // SENSOR_DELAY_UI asks for samples at the rate suited to UI updates.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (hasLast && onShakeListener != null) {
            // Example: (0, 0, 9.8) then (1, 2, 9.8) gives 1 + 2 + 0 = 3.0, which is not above the
            // threshold, so onNoShake is called.
            float delta = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
            if (delta > SHAKE_THRESHOLD) {
                onShakeListener.onShake();
            } else {
                onShakeListener.onNoShake();
            }
        }
        // The current sample becomes the baseline even when no listener is set, so the next
        // comparison uses it.
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
