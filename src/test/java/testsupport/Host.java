/*
 * Plays the host for plug-in tests. It attaches plug-ins to a binding built on the Robolectric
 * application and the stub messenger, sends method calls, listens on event channels and feeds
 * sensor events through Robolectric's shadow SensorManager. Replies and events share the received
 * list, so tests can assert their relative order; Host.idle must run before events posted to the
 * main looper appear there.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

/** The host's side for plug-in tests, as HostExample joins the plug-ins. */
public class Host {
    /**
     * Recorded in received for a notImplemented answer, including a call on a channel that no
     * plug-in handles.
     */
    public static final Object NOT_IMPLEMENTED = "notImplemented";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(app, messenger, new TextureRegistry());
    /** Replies and events, in the order they came. */
    public final List<Object> received = new ArrayList<>();

    /**
     * Each plug-in attaches in argument order here, so its channel handlers are set before any
     * send or listen.
     */
    public Host(FlutterPlugin... plugins) {
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(binding);
        }
    }

    /**
     * A reply given inside the handler's call is recorded before send returns. An error keeps only
     * its code, prefixed with "error ", and drops the message and details.
     */
    public void send(String channel, String method, Object arguments) {
        messenger.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                received.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                received.add("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                received.add(NOT_IMPLEMENTED);
            }
        });
    }

    /**
     * Listens with null arguments, and each event sent to the sink is appended to received.
     */
    public void listen(String channel) {
        messenger.listen(channel, null, received::add);
    }

    /** Runs the main looper, and the threads it waits for, until something more is received. */
    public Object await(int count) throws InterruptedException {
        // Polls up to 1000 times, sleeping 10 ms and idling the looper each round, until received
        // has more than count entries. For example, await(2) waits for a third entry and returns
        // it. If that entry never comes, received.get throws IndexOutOfBoundsException.
        for (int i = 0; i < 1000 && received.size() <= count; i++) {
            Thread.sleep(10);
            idle();
        }
        return received.get(count);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public SensorManager sensors() {
        return (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
    }

    /**
     * Delivers one event with these values and the given nanosecond timestamp to the listeners
     * registered for that sensor.
     */
    public void feed(Sensor sensor, long nanos, float... values) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(nanos).build());
    }
}
