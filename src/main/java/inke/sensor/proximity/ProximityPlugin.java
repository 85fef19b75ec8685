/*
 * Exposes the proximity detector to Flutter, taking register and unRegister commands on a method
 * channel and sending results on an event channel. register builds a new ProximityDetector whose
 * onNearby callback calls postEvent. postEvent moves to the main looper and sends a map with
 * status 1 to the Dart side when a stream is listening. Because the detector stops after its first
 * near reading, Dart must send register again for each further event. Detaching from the engine
 * drops both channel handlers and stops any running detector.
 */
package inke.sensor.proximity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * proximity sensor flutter plugin
 *
 */
public class ProximityPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public Context context;
    public EventChannel eventChannel;
    public MethodChannel methodChannel;
    /**
     * Set while a Dart stream listens on the event channel and cleared on cancel; events sent
     * while it is null are logged and dropped.
     */
    public EventChannel.EventSink eventSink;
    public Handler handler;
    public ProximityDetector detector;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_proximity_sensor");
        methodChannel.setMethodCallHandler(this);

        eventChannel =
                new EventChannel(
                        flutterPluginBinding.getBinaryMessenger(), "inke_proximity_sensor_event");
        eventChannel.setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object o, EventChannel.EventSink sink) {
                        eventSink = sink;
                    }

                    @Override
                    public void onCancel(Object o) {
                        eventSink = null;
                    }
                });
        Log.d("InkeProximitySensor", "onAttachedToEngine");
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Log.d("InkeProximitySensor", "onDetachedFromEngine");
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        // Stopping here unregisters the sensor listener, so readings do not keep arriving after
        // the engine is gone.
        stopDetector();
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d("InkeProximitySensor", "onMethodCall:" + call.method);
        if (call.method.equals("register")) {
            startDetector();
            // The reply is success with null whatever detector.start returns, including on a
            // device without a proximity sensor.
            result.success(null);
        } else if (call.method.equals("unRegister")) {
            stopDetector();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    public final void startDetector() {
        if (handler == null) {
            // Created on the first register and kept afterwards; postEvent needs it to reach the
            // main looper.
            handler = new Handler(Looper.getMainLooper());
        }
        // A fresh detector is made on every register, and the one before it is stopped. It stops
        // itself after one near reading, so each further event needs another register.
        stopDetector();
        detector = new ProximityDetector(context, new ProximityDetector.Listener() {
            @Override
            public void onNearby() {
                postEvent();
            }
        });
        detector.start();
    }

    public final void stopDetector() {
        if (detector != null) {
            detector.stop();
            detector = null;
        }
    }

    public final void postEvent() {
        if (handler == null) {
            Log.e("InkeProximitySensor", "postEvent handler is null");
            return;
        }
        // Flutter event sinks must be called on the platform thread, so the send is posted to the
        // main looper.
        handler.post(
                () -> {
                    final HashMap<String, Object> args = new HashMap<>();
                    // Every event carries the same payload, status 1, so Dart learns only that
                    // something came near.
                    args.put("status", 1);
                    if (eventSink != null) {
                        eventSink.success(args);
                        Log.i("InkeProximitySensor", "postEvent success");
                    } else {
                        Log.e("InkeProximitySensor", "postEvent eventSink is null");
                    }
                });
    }
}
