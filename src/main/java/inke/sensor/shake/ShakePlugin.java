/*
 * Bridges shake detection to Flutter: register and unRegister arrive on the method channel, and
 * each detected shake is sent as a status 1 map on the event channel. register replaces any
 * earlier ShakeManager with a new one. It attaches a listener that stops that manager on its first
 * shake and then posts the event, so each register reports one shake and then stops. postEvent
 * sends on the main looper and drops the event when no Dart stream is listening.
 */
package inke.sensor.shake;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class ShakePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public Context context;
    public EventChannel eventChannel;
    public MethodChannel methodChannel;
    public EventChannel.EventSink eventSink;
    public Handler handler;
    public ShakeManager manager;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_shake_sensor");
        methodChannel.setMethodCallHandler(this);

        eventChannel =
                new EventChannel(
                        flutterPluginBinding.getBinaryMessenger(), "inke_shake_sensor_event");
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
        Log.d("InkeShakeSensor", "onAttachedToEngine");
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Log.d("InkeShakeSensor", "onDetachedFromEngine");
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        // Stops the sensor so readings end together with the engine.
        stopShake();
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d("InkeShakeSensor", "onMethodCall:" + call.method);
        if (call.method.equals("register")) {
            startShake();
            // Replies success with null whether or not an accelerometer was found.
            result.success(null);
        } else if (call.method.equals("unRegister")) {
            stopShake();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    public final void startShake() {
        Log.d("InkeShakeSensor", "register");
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // The manager of an earlier register is stopped before it is replaced.
        stopShake();
        manager = new ShakeManager(context);
        manager.start();
        manager.setListener(() -> {
            if(manager != null){
                // Stopping here makes detection one-shot; ShakeManager still vibrates afterwards,
                // because it calls this listener before vibrating.
                manager.stop();
            }
            postEvent();
        });
    }

    public final void stopShake() {
        Log.d("InkeShakeSensor", "unRegister");
        if(manager != null){
            manager.stop();
            // Dropping the reference lets the next register build a fresh manager; calling stop on
            // an already stopped detector does nothing, since its sensor is null.
            manager = null;
        }
    }

    public final void postEvent() {
        if (handler == null) {
            Log.e("InkeShakeSensor", "postEvent handler is null");
            return;
        }
        // Events go through the main looper because Flutter sinks must be called on the platform
        // thread.
        handler.post(
                () -> {
                    final HashMap<String, Object> args = new HashMap<>();
                    args.put("status", 1);
                    if (eventSink != null) {
                        eventSink.success(args);
                        Log.i("InkeShakeSensor", "postEvent success");
                    } else {
                        Log.e("InkeShakeSensor", "postEvent eventSink is null");
                    }
                });
    }
}
