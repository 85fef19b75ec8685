/*
 * Tests the shake plug-in through Host with a shadow accelerometer. The register call in attach
 * gives the first null in each expected list. The readings helper idles the looper after each run,
 * so events land in received before any reply sent later.
 */
package inke.sensor.shake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Vibrator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class ShakePluginTest {
    /**
     * Nanoseconds per millisecond, since sensor timestamps are in nanoseconds.
     */
    private static final long MS = 1_000_000L;
    private Host host;
    private Sensor accelerometer;

    @Before
    public void attach() {
        host = new Host(new ShakePlugin());
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(host.sensors()).addSensor(accelerometer);
        host.listen("inke_shake_sensor_event");
        host.send("inke_shake_sensor", "register", null);
    }

    /**
     * Feeds one sample every 20 ms from fromMs to toMs inclusive, with z at 0 and x flipping sign
     * on each sample (positive when t is a multiple of 40). For example, readings(0, 240, ...)
     * gives 13 samples.
     */
    private void readings(long fromMs, long toMs, float x, float y) {
        for (long t = fromMs; t <= toMs; t += 20) {
            host.feed(accelerometer, t * MS, t % 40 == 0 ? x : -x, y, 0f);
        }
        Host.idle();
    }

    @Test
    public void strongReadingsOver250MsSendAnEventAndVibrate() {
        // Thirteen strong samples spanning 240 ms send nothing yet. The sample at 260 ms then
        // brings one event and a 300 ms vibration.
        readings(0, 240, 15f, 15f);
        assertEquals(Collections.singletonList(null), host.received);
        readings(260, 260, 15f, 15f);
        assertEquals(Arrays.asList(null, Map.of("status", 1)), host.received);
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void aPhoneAtRestOrUnregisteredSendsNothing() {
        readings(0, 1000, 0f, 9.8f);
        host.send("inke_shake_sensor", "unRegister", null);
        readings(1020, 2000, 15f, 15f);
        assertEquals(Arrays.asList(null, null), host.received);
    }

    @Test
    public void eachCallIsAnsweredAndARegisterReplacesTheOneBefore() {
        host.send("inke_shake_sensor", "register", null);
        readings(0, 260, 15f, 15f);
        readings(280, 540, 15f, 15f);
        host.send("inke_shake_sensor", "status", null);
        // The two strong runs bring one event in all.
        assertEquals(Arrays.asList(null, null, Map.of("status", 1), Host.NOT_IMPLEMENTED), host.received);
    }
}
