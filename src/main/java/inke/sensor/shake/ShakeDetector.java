/*
 * Detects a shake from accelerometer readings by keeping a sliding window of recent samples, each
 * marked as above or below an acceleration threshold. Each reading is classified, appended to the
 * window, and the window is tested. A shake is reported when the samples span at least 250 ms and
 * about three quarters of them are above the threshold. The window is cleared on each shake and on
 * stop, and its samples are reused through a pool instead of being allocated per reading.
 */
package inke.sensor.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    public SensorManager sensorManager;
    public Sensor sensor;
    /**
     * Compared as a squared magnitude, so with 13 the test is x²+y²+z² > 169.
     */
    public int threshold = 13;

    // Samples older than 500 ms are pruned from the window.
    private static final long SHAKE_WINDOW_NANOS = 500_000_000L;
    // Minimum number of samples kept in the window while pruning.
    private static final int MIN_SAMPLES_FOR_SHAKE = 4;
    private static final long SHAKE_HOLD_NANOS = 250_000_000L;

    public interface Listener {
        void hearShake();
    }

    public final Listener listener;

    public ShakeDetector(Listener listener) {
        this.listener = listener;
    }

    public boolean start(SensorManager sensorManager) {
        if (sensor != null)
            return true;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        return sensor != null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean isAbove = isAboveThreshold(event);
        final long timestamp = event.timestamp;
        window.add(timestamp, isAbove);
        if (window.isShaking()) {
            // Clearing before the callback means the next shake needs a fresh window, so one
            // sustained motion is not reported on every following reading.
            window.clear();
            listener.hearShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void stop() {
        if (sensor != null) {
            window.clear();
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
            sensor = null;
        }
    }


    public final ShakeWindow window = new ShakeWindow();

    public final boolean isAboveThreshold(SensorEvent event) {
        float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];
        // Squared magnitude compared with the squared threshold.
        double magnitudeSquared = x * x + y * y + z * z;
        // Readings include gravity, so a device at rest gives about 9.8² ≈ 96, below 169; roughly
        // 1.3 g of total acceleration is needed to count.
        return magnitudeSquared > threshold * threshold;
    }

    // Pooled sample of one sensor reading.
    public static class Sample {
        public long timestamp;
        public boolean isShake;
        public Sample next;
    }

    /**
     * Free list of spent samples, linked through their next fields; obtain takes the head or
     * allocates when the list is empty, and recycle pushes onto it.
     */
    public static class SamplePool {
        public Sample head;

        public Sample obtain() {
            if (head == null) {
                return new Sample();
            }
            Sample s = head;
            head = s.next;
            return s;
        }

        public void recycle(Sample s) {
            s.next = head;
            head = s;
        }
    }

    public static class ShakeWindow {
        public final SamplePool pool = new SamplePool();
        public Sample head;
        public Sample tail;
        public int size;
        public int shakeCount;

        public void add(long timestamp, boolean isShake) {
            evictBefore(timestamp - SHAKE_WINDOW_NANOS);
            Sample s = pool.obtain();
            s.timestamp = timestamp;
            s.isShake = isShake;
            // A recycled sample may still point into the pool's free list, so its link is reset
            // before it becomes the tail.
            s.next = null;
            if (tail != null) {
                tail.next = s;
            }
            tail = s;
            if (head == null) {
                head = s;
            }
            size++;
            if (isShake) {
                shakeCount++;
            }
        }

        public boolean isShaking() {
            if (tail == null || head == null) {
                return false;
            }
            long span = tail.timestamp - head.timestamp;
            // The required count is size/2 + size/4 with each part rounded down: 10 samples need 7
            // above threshold, 4 need 3, and 3 need only 1.
            return span >= SHAKE_HOLD_NANOS && shakeCount >= (size >> 1) + (size >> 2);
        }

        public void clear() {
            Sample s = head;
            while (s != null) {
                Sample next = s.next;
                pool.recycle(s);
                s = next;
            }
            head = null;
            tail = null;
            size = 0;
            shakeCount = 0;
        }

        public void evictBefore(long cutoff) {
            // Old samples are only dropped while at least four remain in the window.
            while (size >= MIN_SAMPLES_FOR_SHAKE) {
                // Eviction stops once three samples remain, so the window can reach back past 500
                // ms when readings are sparse.
                Sample oldest = head;
                // Samples timestamped before the cutoff are dropped; comparing by difference keeps
                // the test right if timestamps wrap.
                if (oldest == null || cutoff - oldest.timestamp <= 0) {
                    break;
                }
                if (oldest.isShake) {
                    shakeCount--;
                }
                size--;
                head = oldest.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(oldest);
            }
        }
    }
}
