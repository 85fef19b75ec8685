/*
 * Watches the device's default proximity sensor and reports a single near reading. start looks up
 * the sensor, records its maximum range and registers this object for readings at the fastest
 * rate. onSensorChanged compares each reading with that range, calls the listener's onNearby once
 * and then stops itself. stop unregisters and clears the sensor, so a later start registers again.
 */
package inke.sensor.proximity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.quavatro.ingkee.logger.IKLog;

/**
 * proximity sensor manager
 *
 */
public class ProximityDetector implements SensorEventListener {
    public Context context;
    public SensorManager sensorManager;
    public Sensor sensor;
    /**
     * Set by start from the sensor; readings strictly below it count as near.
     */
    public float maxRange = 0.0F;

    public interface Listener {
        void onNearby();
    }

    public final Listener listener;

    public ProximityDetector(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        IKLog.d("InkeLightSensor", "InkeProximityDetector");
    }

    public boolean start() {
        if (this.context == null) {
            IKLog.e("InkeProximityDetector", "context is null");
            return false;
        }
        if (this.listener == null) {
            IKLog.e("InkeProximityDetector", "Listener is null");
            return false;
        }
        // A non-null sensor means registration is already in place, so repeated starts do not
        // register twice.
        if (this.sensor != null) {
            return true;
        }
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (this.sensorManager == null) {
            return false;
        }
        this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (this.sensor != null) {
            maxRange = sensor.getMaximumRange();
            this.sensorManager.registerListener(this, this.sensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        IKLog.e("InkeProximityDetector", "start");
        // Returns false when the device has no proximity sensor, and nothing is registered then.
        return this.sensor != null;
    }

    public void stop() {
        if (this.sensor == null)
            return;
        this.sensorManager.unregisterListener(this, this.sensor);
        this.sensorManager = null;
        // Clearing the sensor is what lets the next start register again instead of returning
        // early.
        this.sensor = null;
        IKLog.d("InkeProximityDetector", "stop");
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float lightValue = sensorEvent.values[0];
        IKLog.d("InkeProximityDetector", "onSensorChanged light:" + lightValue);
        if (listener == null) {
            stop();
            IKLog.d("InkeProximityDetector", "onSensorChanged return mListener == null ");
            return;
        }
        // With maxRange 5.0, a reading of 0.0 fires onNearby and a reading of 5.0 does not. A
        // sensor that reports only near or far gives its maximum range for far.
        if (lightValue < maxRange) {
            listener.onNearby();
            stop();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
