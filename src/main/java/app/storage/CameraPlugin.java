/*
 * Drives an effects-rendering camera from Flutter: commands arrive on one method channel, the
 * preview is shown through a Flutter texture, and picture results go back as events on a separate
 * event channel. Calls must come in order. "init" creates the effects render, the main-thread
 * handler and the preview size; "open_camera" then creates the texture and returns its id; the
 * other commands act on that render and do nothing before init. "close_camera" releases the render
 * and texture but keeps the render object, while "dispose" and engine detach also drop it, so the
 * next init starts fresh.
 */
package app.storage;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quavatro.ikcvcamera.IKCVEffectsRender;
import com.quavatro.ikcvcamera.input.IKCVCamera;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

public class CameraPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private Context context;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private TextureRegistry textureRegistry;
    private TextureRegistry.SurfaceTextureEntry textureEntry;
    /**
     * Null until init and again after dispose; every command's guard relies on this.
     */
    private IKCVEffectsRender effectsRender = null;
    /**
     * Preview size as Flutter sent it in init; openCamera doubles it for the buffer.
     */
    private Double width = 0d, height = 0d;
    /**
     * Set while Dart listens on the event channel and cleared on cancel; events sent while it is
     * null are logged and dropped.
     */
    private EventChannel.EventSink eventSink;
    /**
     * Main-thread handler made in init; postEvent needs it so that EventSink calls happen on the
     * main thread.
     */
    private Handler handler;

    public CameraPlugin(Context context) {
        this.context = context;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "inke_camera");
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "inke_camera_event");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
        // Kept for openCamera, which creates one surface texture per open.
        textureRegistry = binding.getTextureRegistry();
        Log.d("InkeCamera", "onAttachedToEngine");
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Log.d("InkeCamera", "onDetachedFromEngine");
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        // A camera left open without "dispose" is released with the engine.
        releaseResources();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d("InkeCamera", "onMethodCall:" + call.method);
        if (call.method.equals("init")) {
            initCamera(call);
        } else if (call.method.equals("open_camera")) {
            openCamera(result);
        } else if (call.method.equals("switch_camera")) {
            switchCamera();
        } else if (call.method.equals("take_picture")) {
            takePicture();
        } else if (call.method.equals("switch_flash")) {
            switchFlash();
        } else if (call.method.equals("close_camera")) {
            closeCamera();
        } else if (call.method.equals("dispose")) {
            releaseResources();
        } else {
            result.notImplemented();
        }
    }

    private void initCamera(MethodCall call) {
        Log.d("InkeCamera", "init begin");
        StorageUtils.createDirectory(this.context, "localSticker");
        // A render that already exists is reused, so a second init only refreshes the handler
        // check and the preview size.
        if (effectsRender == null) {
            effectsRender = new IKCVEffectsRender(this.context);
            IKCVCamera camera = effectsRender.camera();
            // When the camera reports the front position, it is switched once at creation.
            if (camera != null && camera.getCameraPosition() == IKCVCamera.Config.POSITION_FRONT) {
                camera.switchCamera();
            }
            // 拍照回调
            effectsRender.setTakePictureCallback(new IKCVEffectsRender.PictureCallback() {
                @Override
                public void onPictureTaken(String filePath) {
                    // Each picture path is sent as a "take_picture" event with the path as its
                    // result.
                    Log.d("InkeCamera", "init takePictureCallback:" + filePath);
                    postEvent("take_picture", filePath);
                }
            });
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Both values are cast to Double, are read on every init and are used by the next
        // open_camera.
        width = (Double) call.argument("width");
        height = (Double) call.argument("height");
        Log.d("InkeCamera", "init width:" + width + " height:" + height);
        Log.d("InkeCamera", "init end");
    }

    private void postEvent(final String event, final String result) {
        Log.d("InkeCamera", "postEvent event:" + event + " result:" + result);
        if (handler == null) {
            Log.e("InkeCamera", "postEvent handler is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Events reach Dart as a map with "event" and "result" keys, for example event
                // "take_picture" with the file path as result.
                Map<String, String> message = new HashMap<>();
                message.put("event", event);
                message.put("result", result);
                // The sink is read once so that the null check and the success call see the same
                // value even if onCancel clears the field.
                final EventChannel.EventSink currentEventSink = eventSink;
                if (currentEventSink != null) {
                    currentEventSink.success(message);
                    Log.i("InkeCamera", "postEvent success");
                } else {
                    Log.e("InkeCamera", "postEvent eventSink is null");
                }
            }
        });
    }

    private void openCamera(MethodChannel.Result result) {
        Log.d("InkeCamera", "openCamera begin");
        if (effectsRender == null) {
            result.error("no_init", "init must come before open_camera", null);
            return;
        }
        // Already open: the caller gets the texture that shows it.
        if (effectsRender.isCreated()) {
            Log.d("InkeCamera", "openCamera isCreated is true");
            result.success(textureEntry.id());
            return;
        }
        // The texture is created only after the isCreated check, so reopening an open camera makes
        // no second texture.
        textureEntry = textureRegistry.createSurfaceTexture();
        SurfaceTexture surfaceTexture = textureEntry.surfaceTexture();
        // The buffer and render are twice the requested size: width 360.0 and height 640.0 give
        // 720 by 1280.
        surfaceTexture.setDefaultBufferSize(width.intValue() * 2, height.intValue() * 2);
        effectsRender.create(surfaceTexture, width.intValue() * 2, height.intValue() * 2);
        // 渲染为镜像
        IKCVCamera camera = effectsRender.camera();
        if (camera != null && camera.getCameraPosition() == IKCVCamera.Config.POSITION_FRONT) {
            // 渲染为镜像
            camera.enableMirrored(true);
        }
        long textureId = textureEntry.id();
        // The fixed beauty settings are applied on every open, after create.
        beauty();
        Log.d("InkeCamera", "openCamera textureId:" + textureId);
        result.success(textureId);
        Log.d("InkeCamera", "openCamera end");
    }

    /**
     * Releases the render without destroying it and keeps effectsRender set, so a later
     * open_camera does not fail with no_init.
     */
    private void closeCamera() {
        Log.d("InkeCamera", "closeCamera begin");
        if (effectsRender != null) {
            effectsRender.release();
        }
        if (textureEntry != null) {
            textureEntry.release();
        }
        Log.d("InkeCamera", "closeCamera end");
    }

    private void releaseResources() {
        if (effectsRender != null) {
            effectsRender.destroy();
            // The camera is handed back and the render dropped, so a later init makes a new one.
            effectsRender.release();
            effectsRender = null;
        }
        if (textureEntry != null) {
            textureEntry.release();
        }
    }

    /**
     * Applies one beautyWhite call, one smooth call and eight reshape calls with fixed values, one
     * reshape for each second argument from 0 to 7.
     */
    private void beauty() {
        effectsRender.beautyWhite(0.25f, false, true);
        effectsRender.smooth(0.170000f, false, true);
        effectsRender.reshape(0.100000f, 0, false, true);
        effectsRender.reshape(0.490000f, 6, false, true);
        effectsRender.reshape(0.100000f, 1, false, true);
        effectsRender.reshape(0.600000f, 3, false, true);
        effectsRender.reshape(0.500000f, 4, false, true);
        effectsRender.reshape(0.250000f, 5, false, true);
        effectsRender.reshape(0.300000f, 7, false, true);
        effectsRender.reshape(0.000000f, 2, false, true);
    }

    private void switchCamera() {
        Log.d("InkeCamera", "switchCamera begin");
        // Before init, this command and the other non-open commands return without touching the
        // camera.
        if (effectsRender == null) {
            return;
        }
        IKCVCamera camera = effectsRender.camera();
        if (camera != null) {
            camera.switchCamera();
            Log.d("InkeCamera", "switchCamera");
        }
        Log.d("InkeCamera", "switchCamera end");
    }

    private void takePicture() {
        Log.d("InkeCamera", "takePicture begin");
        if (effectsRender == null) {
            return;
        }
        effectsRender.takePicture();
        Log.d("InkeCamera", "takePicture end");
    }

    private void switchFlash() {
        Log.d("InkeCamera", "switchFlash begin");
        if (effectsRender == null) {
            return;
        }
        IKCVCamera camera = effectsRender.camera();
        if (camera != null) {
            int mode = camera.getTorchMode();
            // Only off turns on. Any other mode goes back to off.
            if (mode == IKCVCamera.Config.FLASH_OFF) {
                camera.setTorchMode(IKCVCamera.Config.FLASH_ON);
            } else {
                camera.setTorchMode(IKCVCamera.Config.FLASH_OFF);
            }
            Log.d("InkeCamera", "switchFlash");
        }
        Log.d("InkeCamera", "switchFlash end");
    }
}
