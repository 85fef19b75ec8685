package com.quavatro.ikcvcamera.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells its listener how the phone is held, from the accelerometer, each time that changes.
 */
public class SensorOrientation implements SensorEventListener {

    private SensorManager _sensorManager;
    private Sensor _sensor;
    private SensorOrientationListener _listener;
    private int _orientation = -1;

    public void create(Context context, SensorOrientationListener listener) {
        _listener = listener;
        _sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        _sensor = _sensorManager == null ? null : _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void start() {
        if (_sensor != null) {
            _sensorManager.registerListener(this, _sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (_sensor != null) {
            _sensorManager.unregisterListener(this, _sensor);
        }
    }

    public void destroy() {
        stop();
        _sensorManager = null;
        _sensor = null;
        _listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int orientation = orientationOf(event.values[0], event.values[1], event.values[2]);
        if (orientation != _orientation && _listener != null) {
            _orientation = orientation;
            _listener.onOrientationChange(orientation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The index for the gravity that the accelerometer reads: -1 while the phone lies about flat,
     * else the nearest quarter turn of the phone clockwise from upright, 0 at 0 degrees, 2 at 90,
     * 3 at 180 and 1 at 270.
     */
    static int orientationOf(float x, float y, float z) {
        if ((x * x + y * y) * 4 < z * z) {
            return -1;
        }
        int degrees = ((90 - (int) Math.round(Math.toDegrees(Math.atan2(y, -x)))) % 360 + 360) % 360;
        int quarter = (degrees + 45) / 90 % 4;
        return new int[]{0, 2, 3, 1}[quarter];
    }
}
