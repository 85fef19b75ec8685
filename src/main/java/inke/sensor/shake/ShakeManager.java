/*
 * Wraps a ShakeDetector with the system sensor and vibrator services: each detected shake is
 * passed to the current listener and then triggers a 300 ms vibration.
 */
package inke.sensor.shake;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Vibrator;

public class ShakeManager {
    public interface Listener {
        void onShake();
    }

    public SensorManager sensorManager = null;
    public final Vibrator vibrator;
    public ShakeDetector detector;
    public Listener listener = null;

    public ShakeManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        detector = new ShakeDetector(() -> {
            // The listener can be set after start, so it is read at each shake and may still be
            // null.
            if (listener != null) {
                listener.onShake();
            }
            if (vibrator != null) {
                vibrator.vibrate(300);
            }
        });
    }

    public void stop() {
        detector.stop();
    }

    public void start() {
        // Without a sensor service nothing is registered and no shake is ever reported.
        if (sensorManager != null) {
            detector.start(sensorManager);
        }
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
