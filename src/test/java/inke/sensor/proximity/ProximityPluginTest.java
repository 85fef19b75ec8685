/*
 * Tests the proximity plug-in through Host, with a proximity sensor of maximum range 5 added to
 * the shadow sensor manager and the event channel listened to before each test. Method replies
 * land in received at once, but events appear only after Host.idle runs the main looper, so each
 * expected list puts the replies ahead of the events.
 */
package inke.sensor.proximity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;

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
public class ProximityPluginTest {
    private Host host;
    private Sensor sensor;

    @Before
    public void attach() {
        host = new Host(new ProximityPlugin());
        sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf(host.sensors()).addSensor(sensor);
        host.listen("inke_proximity_sensor_event");
    }

    @Test
    public void aReadingBelowTheRangeSendsOneEvent() {
        host.send("inke_proximity_sensor", "register", null);
        // A reading equal to the maximum range sends nothing. Of the two readings below it that
        // follow, only one event is expected.
        host.feed(sensor, 0, 5f);
        Host.idle();
        assertEquals(Collections.singletonList(null), host.received);
        host.feed(sensor, 1, 4.9f);
        host.feed(sensor, 2, 0f);
        Host.idle();
        assertEquals(Arrays.asList(null, Map.of("status", 1)), host.received);
    }

    @Test
    public void eachCallIsAnsweredAndOneDetectorListensAtATime() {
        host.send("inke_proximity_sensor", "register", null);
        host.send("inke_proximity_sensor", "register", null);
        host.feed(sensor, 0, 0f);
        host.send("inke_proximity_sensor", "register", null);
        host.feed(sensor, 1, 0f);
        host.send("inke_proximity_sensor", "unRegister", null);
        host.feed(sensor, 2, 0f);
        host.send("inke_proximity_sensor", "status", null);
        Host.idle();
        // The list holds four null replies (three registers, then unRegister) and notImplemented
        // for status. Then come one event each for the readings at 0 and 1; the reading after
        // unRegister sends none.
        assertEquals(Arrays.asList(null, null, null, null, Host.NOT_IMPLEMENTED, Map.of("status", 1), Map.of("status", 1)), host.received);
    }
}
