/*
 * Drives each plug-in through a fake Flutter messenger inside a Robolectric activity and prints
 * what comes back. Each successful reply goes through print and each channel event through listen,
 * and both append to the shared replies list, so awaitReply finds a new answer by the list size
 * noted just before a call. Sensor readings are pushed with feed or shake, and the main looper is
 * idled after them so that posted callbacks run. The three nested shadows named in the Config
 * replace the media scanner, camera and toast for the whole test, and awaitRenderThread waits out
 * threads named IKCVGLThread before camera state or a picture is read.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.imagefilter.ImageFilterPlugin;
import app.statusbar.StatusBarPlugin;
import app.storage.CameraPlugin;
import inke.sensor.proximity.ProximityPlugin;
import inke.sensor.shake.ShakePlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The Flutter host's part, run under Robolectric (mvn -B test -Dtest=HostExample): builds an
 * Activity and a plug-in binding, attaches the plug-ins, sends each channel's calls and prints
 * every reply and event. As the device it adds sensors and cameras, feeds readings and frames,
 * takes pictures, shows toasts and calls back from the media scanner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostExample.DeviceMediaScanner.class, HostExample.DeviceCamera.class, HostExample.DeviceToast.class})
public class HostExample {

    // Successful reply results and all events, in arrival order; error and not-implemented replies
    // are never added, so they leave the size unchanged and awaitReply keeps waiting.
    private final List<Object> replies = new ArrayList<>();
    // Set at the start of run, before any plug-in is attached; send and listen both use it, so
    // every plug-in attached through binding shares this one messenger.
    private BinaryMessenger messenger;

    @Test
    public void run() throws Exception {
        // A set-up Activity gives the plug-ins built on it a real window whose flags, system UI
        // visibility and brightness can be read back after each call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger, new TextureRegistry());
        // Sensors added to this manager's shadow are the ones any code asking the same service
        // will find.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

        System.out.println("== inke_status_bar, on the Activity");
        new StatusBarPlugin(activity).onAttachedToEngine(binding);
        for (String method : new String[]{"hide_status_bar", "show_status_bar", "fullscreen", "status_bar_dark_font", "status_bar_light_font"}) {
            send("inke_status_bar", method, null);
            // Printed after every call so each method's effect on the window can be seen by
            // itself.
            System.out.printf("   window flags 0x%x, system ui 0x%x%n", activity.getWindow().getAttributes().flags,
                    activity.getWindow().getDecorView().getSystemUiVisibility());
        }
        System.out.println("== inke_status_bar, on the application context");
        // A separate messenger, with a binding that has a null texture registry, so the call below
        // reaches only the plug-in built on the application context.
        BinaryMessenger appMessenger = new BinaryMessenger();
        new StatusBarPlugin(app).onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, appMessenger, null));
        appMessenger.send("inke_status_bar", new MethodCall("hide_status_bar", null), print("inke_status_bar.hide_status_bar"));

        System.out.println("== inke_proximity_sensor");
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5 cm, the readings below are either at that range or nearer.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        new ProximityPlugin().onAttachedToEngine(binding);
        listen("inke_proximity_sensor_event");
        send("inke_proximity_sensor", "register", null);
        // Three readings: one at the maximum range, then the same near reading twice in a row.
        for (float distance : new float[]{5f, 0f, 0f}) {
            System.out.println("   device: proximity " + distance + " cm");
            feed(sensors, proximity, 0, distance);
            // Runs what was posted to the main looper before the next reading is sent.
            idle();
        }
        // Registering a second time and then unregistering; the reading that follows shows through
        // the printed events whether any listener is still attached.
        send("inke_proximity_sensor", "register", null);
        send("inke_proximity_sensor", "unRegister", null);
        System.out.println("   device: proximity 0.0 cm");
        feed(sensors, proximity, 0, 0f);
        idle();

        System.out.println("== inke_shake_sensor");
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        new ShakePlugin().onAttachedToEngine(binding);
        listen("inke_shake_sensor_event");
        send("inke_shake_sensor", "register", null);
        System.out.println("   device: at rest for 400 ms");
        // Gravity only on y and no x motion: end is 0 + 400 ms, so 20 readings at 0, 20, ..., 380
        // ms, and the returned time is 400 ms.
        long time = shake(sensors, accelerometer, 0, 0f, 9.8f);
        idle();
        System.out.println("   device: shaken for 500 ms");
        // Continues from 400 ms with x swinging between 15 and -15 and y at 15: 25 readings,
        // ending at 900 ms.
        shake(sensors, accelerometer, time, 15f, 15f);
        idle();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator shadow reports the length of the last vibration requested.
        System.out.println("   device: vibrated " + shadowOf(vibrator).getMilliseconds() + " ms");
        send("inke_shake_sensor", "unRegister", null);

        System.out.println("== inke_image_filter");
        new ImageFilterPlugin().onAttachedToEngine(binding);
        File input = new File(app.getCacheDir(), "input.png");
        // A solid blue 200x100 image, written as PNG so the filter gets a file path to read.
        Bitmap blue = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(input)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Noting the size first lets awaitReply return the answer to this call and not an earlier
        // one.
        int before = replies.size();
        send("inke_image_filter", "filter", Map.of("path", input.getPath()));
        String path = (String) awaitReply(before);
        Bitmap blended = BitmapFactory.decodeFile(path);
        // Samples the centre pixel (100, 50) and the corner (0, 0) of the result.
        System.out.printf("   %dx%d, centre #%08x, corner #%08x%n", blended.getWidth(), blended.getHeight(),
                blended.getPixel(100, 50), blended.getPixel(0, 0));
        // A path to a file that does not exist and then an empty path, to print how the filter
        // answers bad input.
        send("inke_image_filter", "filter", Map.of("path", new File(app.getCacheDir(), "missing.png").getPath()));
        send("inke_image_filter", "filter", Map.of("path", ""));

        System.out.println("== inke_camera");
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270; DeviceCamera.open
        // rejects any other id.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        new CameraPlugin(activity).onAttachedToEngine(binding);
        listen("inke_camera_event");
        // The sizes are Doubles, the type a Dart double decodes to on this side.
        send("inke_camera", "init", Map.of("width", 360.0, "height", 640.0));
        send("inke_camera", "open_camera", null);
        // Waits for threads named IKCVGLThread to go idle, so whatever the call handed to them has
        // run before the camera state is printed.
        awaitRenderThread();
        printCamera();
        before = replies.size();
        send("inke_camera", "take_picture", null);
        awaitRenderThread();
        // The first entry added after take_picture is read as a map whose result is the saved file
        // path.
        Map<?, ?> event = (Map<?, ?>) awaitReply(before);
        // DeviceCamera.takePicture produces a green JPEG of the picture size, so this decodes that
        // frame.
        Bitmap picture = BitmapFactory.decodeFile((String) event.get("result"));
        System.out.println("   picture " + picture.getWidth() + "x" + picture.getHeight());
        send("inke_camera", "switch_camera", null);
        printCamera();
        send("inke_camera", "switch_flash", null);
        printCamera();
        before = replies.size();
        send("inke_camera", "take_picture", null);
        awaitRenderThread();
        System.out.println("   picture " + ((Map<?, ?>) awaitReply(before)).get("result"));
        System.out.println("   device: front flash, window brightness " + activity.getWindow().getAttributes().screenBrightness);
        // Plain idle runs only tasks due now; idleFor moves the looper clock one second so delayed
        // tasks posted by the flash also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("   device: 1 s later, window brightness " + activity.getWindow().getAttributes().screenBrightness
                + ", toast cancelled " + shadowOf(ShadowToast.getLatestToast()).isCancelled());
        send("inke_camera", "switch_flash", null);
        printCamera();
        send("inke_camera", "close_camera", null);
        printCamera();
        send("inke_camera", "open_camera", null);
        awaitRenderThread();
        printCamera();
        send("inke_camera", "zoom", null);
        send("inke_camera", "dispose", null);
        // True only if a thread named IKCVGLThread is still alive after dispose.
        System.out.println("   render thread running: " + renderThreads().findAny().isPresent());
    }

    private void send(String channel, String method, Object arguments) {
        // The label channel.method is what each printed reply line starts with.
        messenger.send(channel, new MethodCall(method, arguments), print(channel + "." + method));
    }

    // Only success adds to replies; error and notImplemented just print, so an awaitReply waiting
    // on such a call runs to its limit.
    private MethodChannel.Result print(final String call) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(call + " -> " + result);
                replies.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(call + " -> error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(call + " -> not implemented");
            }
        };
    }

    private void listen(final String channel) {
        // Events and successful replies go into the same list, so awaitReply returns whichever
        // comes first.
        messenger.listen(channel, null, event -> {
            System.out.println(channel + " <- " + event);
            replies.add(event);
        });
    }

    /** Runs the main looper, and the work it waits for, until a reply or event comes. */
    private Object awaitReply(int before) throws InterruptedException {
        // Up to 1000 passes of 10 ms, about ten seconds; the looper is idled on each pass so
        // results posted from other threads get delivered. If nothing arrives, replies.get(before)
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < 1000 && replies.size() == before; i++) {
            Thread.sleep(10);
            idle();
        }
        return replies.get(before);
    }

    private static void idle() {
        // Runs only tasks that are already due on the main looper; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void feed(SensorManager sensors, Sensor sensor, long time, float... values) {
        // The varargs become the event's values, and time is its timestamp in nanoseconds.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(time).build());
    }

    /** Accelerometer readings every 20 ms, alternating in x; returns the time after them. */
    private static long shake(SensorManager sensors, Sensor accelerometer, long time, float x, float y) {
        // At rest (x of 0) the run lasts 400 ms, otherwise 500 ms.
        long end = time + (x == 0 ? 400_000_000L : 500_000_000L);
        // One reading every 20 ms while time is before end, so 20 readings at rest or 25 when
        // shaken.
        for (int i = 0; time < end; i++, time += 20_000_000L) {
            // x flips sign on every reading, giving x, -x, x, ...; with x of 0 all readings are
            // the same.
            feed(sensors, accelerometer, time, i % 2 == 0 ? x : -x, y, 0f);
        }
        return time;
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    private static void printCamera() {
        Camera camera = DeviceCamera.current;
        // Open means some camera has started its preview and that camera has not been released
        // since.
        boolean open = camera != null && !shadowOf(camera).isReleased();
        if (!open) {
            System.out.println("   device: camera closed");
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // getLastOpenedCameraId shows which of the two cameras is in use.
        System.out.println("   device: camera " + ShadowCamera.getLastOpenedCameraId() + " previewing " + shadowOf(camera).isPreviewing()
                + " at " + size.width + "x" + size.height + ", flash " + camera.getParameters().getFlashMode());
    }

    /** The live render threads. */
    public static Stream<Thread> renderThreads() {
        // Matches on IKCVGLThread's TAG, which its constructor passes as the thread name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("IKCVGLThread"));
    }

    /** Waits until every render thread has run its tasks and waits for more. */
    public static void awaitRenderThread() throws InterruptedException {
        // Returns after three checks in a row, 10 ms apart, find every render thread WAITING, as
        // an IKCVGLThread is while blocked taking from its empty queue; gives up after 500 checks,
        // about five seconds. With no render threads allMatch is true, so it returns after about
        // 30 ms.
        for (int idle = 0, i = 0; idle < 3 && i < 500; i++) {
            Thread.sleep(10);
            boolean waiting = renderThreads().allMatch(t -> t.getState() == Thread.State.WAITING);
            // Any busy thread resets the count, so a short pause between tasks is not taken for
            // idle.
            idle = waiting ? idle + 1 : 0;
        }
    }

    /** The device's media scanner: calls back with each scanned path. */
    @Implements(MediaScannerConnection.class)
    public static class DeviceMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // The callback runs at once on the calling thread, once per path, with a file Uri;
            // mimeTypes are not used, and a null paths array throws NullPointerException.
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * The device's toast: as for an app that targets 29, a text toast takes null text and its
     * view is a LinearLayout.
     */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // A toast made by hand, so its view is a LinearLayout holding one TextView with the
            // given text, which may be null.
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            TextView message = new TextView(context);
            message.setText(text);
            LinearLayout view = new LinearLayout(context);
            view.addView(message);
            toast.setView(view);
            return toast;
        }
    }

    /**
     * The device's camera: an id it lacks fails to open, each open starts from the default
     * parameters with zoom up to 30, it has a flash, and takes a real JPEG of the preview size.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /** The camera that last started its preview. */
        public static Camera current;

        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            // The count comes from the infos added with ShadowCamera.addCameraInfo, so with two
            // added only ids 0 and 1 open.
            if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            Camera camera = ShadowCamera.open(cameraId);
            DeviceCamera device = Shadow.extract(camera);
            device.setParameters(null);
            Camera.Parameters parameters = camera.getParameters();
            // Set as raw parameter keys on the fresh parameters, giving the opened camera zoom up
            // to 30.
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", 30);
            return camera;
        }

        @Override
        @Implementation
        protected void startPreview() {
            // Kept after release too, which is why printCamera also checks isReleased.
            current = camera;
            // Set again on each preview start, since each open starts from fresh parameters.
            shadowOf(camera.getParameters()).setSupportedFlashModes("off", "on", "torch");
            super.startPreview();
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is called, at once on the calling thread, with a green frame
            // of the picture size at quality 90; shutter and raw are not used, and a null jpeg
            // throws NullPointerException.
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GREEN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
