/*
 * Calls each library area once with small inputs and prints the results: request objects as JSON,
 * the payload encoders, the Rx executor and view helpers, the log upload manager against a local
 * LogServer, and the effects camera render. Work on other threads is awaited with a
 * CountDownLatch, Listener.await or HostExample.awaitRenderThread, and main-looper posts are run
 * by idling the looper. HostExample.DeviceCamera serves as the camera shadow, and its current
 * field is used to push a preview frame into the render.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.EGLContext;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import app.payload.MessageWriter;
import app.payload.PrefixedByteTransform;
import app.payload.WireEncoder;
import app.request.AccessCodeRequest;
import app.request.AuthLoginRequest;
import com.google.flatbuffers.Table;
import com.quavatro.ikcvcamera.IKCVEffectsRender;
import com.quavatro.ikcvcamera.IKCVTextureOutputHandler;
import com.quavatro.ikcvcamera.input.IKCVImage;
import com.quavatro.ingkee.base.utils.rx.RxExecutors;
import com.quavatro.ingkee.base.utils.rx.RxInspect;
import com.quavatro.ingkee.base.utils.rx.RxSchedulersAdaption;
import com.quavatro.ingkee.base.utils.rx.RxView;
import com.quavatro.ingkee.log.upload.manager.IKLogUploadManager;
import com.quavatro.ingkee.log.upload.manager.LogUploadConfig;
import com.quavatro.ingkee.log.upload.manager.LogUploadListener;
import com.quavatro.inke.effects.EffectsNative;
import logserver.LogServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import rx.Subscription;
import rx.functions.Action0;

/**
 * One short call of each library job, run under Robolectric (mvn -B test -Dtest=LibraryExample),
 * printing what comes back. The log upload goes to the log server's replacement in stubs/, on a
 * free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostExample.DeviceCamera.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        System.out.println("== app.request");
        AuthLoginRequest login = new AuthLoginRequest();
        login.setAesKey("0123456789abcdef");
        login.setSysCode("android");
        System.out.println(login.toJsonString());
        AccessCodeRequest accessCode = new AccessCodeRequest();
        accessCode.setAndroidId("a1b2c3");
        accessCode.setDeviceId("device-7");
        // A null error description shows how an unset field is written into the JSON.
        accessCode.setErrorDesc(null);
        accessCode.setRequestUrl("https://example.invalid/login");
        System.out.println(accessCode.toJsonString());

        System.out.println("== app.payload");
        // Null means this transform wraps no other one.
        byte[] message = new PrefixedByteTransform(null).encode("hello".getBytes(StandardCharsets.UTF_8));
        System.out.println("[" + new String(message, StandardCharsets.UTF_8) + "]");
        MessageWriter writer = new MessageWriter();
        // The writer returns the table's offset, and finish records it as the root, so dataBuffer
        // starts at the root offset.
        writer.finish(WireEncoder.writeByteAndInt(writer, (byte) 7, 123456));
        // Message moves from the root offset to the table itself before its slots are read.
        Message table = new Message(writer.dataBuffer());
        // Slot 0 holds the byte and slot 1 the int, in the order writeByteAndInt was given them.
        System.out.println("table: slot 0 byte " + table.slotByte(0) + ", slot 1 int " + table.slotInt(1));
        writer = new MessageWriter();
        writer.finish(WireEncoder.writeBytes(writer, new byte[]{1, 2, 3, 4}));
        ByteBuffer buffer = writer.dataBuffer();
        // A FlatBuffers root offset counts from where it is stored: with position 12 and 8 stored
        // there, the vector starts at 20.
        int vector = buffer.position() + buffer.getInt(buffer.position());
        StringBuilder bytes = new StringBuilder();
        // The vector begins with its int length, here 4, and its bytes follow 4 bytes later.
        for (int i = 0; i < buffer.getInt(vector); i++) {
            bytes.append(buffer.get(vector + 4 + i)).append(' ');
        }
        System.out.println("vector: " + bytes.toString().trim());

        System.out.println("== com.quavatro.ingkee.base.utils.rx");
        RxSchedulersAdaption.optimizeSchedulerForAndroid();
        RxInspect.inspect();
        // Six counts: Io.submit, Io.execute and the delayed task give three, and the periodic
        // task, firing every 20 ms from 0, gives the rest; await gives up after five seconds.
        CountDownLatch done = new CountDownLatch(6);
        RxExecutors.Io.submit((Action0) () -> print("Io.submit", done));
        RxExecutors.Io.execute(() -> print("Io.execute", done));
        RxExecutors.Computation.delay((Runnable) () -> print("Computation.delay 50 ms", done), 50, TimeUnit.MILLISECONDS);
        Subscription periodic = RxExecutors.Computation.schedulePeriodically((Action0) () -> print("Computation.schedulePeriodically", done), 0, 20, TimeUnit.MILLISECONDS);
        done.await(5, TimeUnit.SECONDS);
        // The periodic task may count past zero before this, which has no effect on the latch.
        periodic.unsubscribe();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        Subscription clicks = RxView.clicks(button).subscribe(view -> System.out.println("RxView.clicks <- " + view.getClass().getSimpleName()));
        button.performClick();
        clicks.unsubscribe();
        // After unsubscribe this prints whether a click listener is still set and whether
        // performClick found one to call.
        System.out.println("after unsubscribe, click listener: " + button.hasOnClickListeners() + ", click: " + button.performClick());
        EditText text = new EditText(activity);
        Subscription watch = RxView.watchText(text).subscribe(editable -> System.out.println("RxView.watchText <- " + editable));
        text.setText("hi");
        watch.unsubscribe();
        // Set after unsubscribe, so any line printed for it would show the watcher still attached.
        text.setText("gone");

        System.out.println("== IKLogUploadManager");
        final Context app = RuntimeEnvironment.getApplication();
        // Received uploads are stored in the cache's server directory, whose zip files are read
        // further down.
        final LogServer server = new LogServer(new File(app.getCacheDir(), "server"));
        File logs = new File(app.getCacheDir(), "logs");
        File crashes = new File(app.getCacheDir(), "crashes");
        // A nested native directory, so the listing below shows how files in subdirectories are
        // named inside the zip.
        Files.createDirectories(new File(crashes, "native").toPath());
        Files.createDirectories(logs.toPath());
        Files.writeString(logs.toPath().resolve("app.log"), "started\n");
        Files.writeString(crashes.toPath().resolve("native/tombstone.txt"), "signal 11\n");
        IKLogUploadManager manager = IKLogUploadManager.getInstance();
        // The token URL points at the local server, so the upload never leaves this machine.
        manager.init(new LogUploadConfig() {
            public String getBizName() { return "example"; }
            public String getUid() { return "10086"; }
            public String getTokenUrl() { return server.tokenUrl(); }
            public Context getContext() { return app; }
        });
        manager.addPath(logs.getPath());
        manager.addPath(crashes.getPath());
        Listener listener = new Listener();
        manager.upload(listener);
        // Runs the main looper until onSuccess or onFailure has been called.
        listener.await();
        System.out.println("token queries: " + server.tokenQueries);
        for (File zip : new File(app.getCacheDir(), "server").listFiles()) {
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    System.out.println("server holds " + zip.getName() + ": " + entry.getName());
                }
            }
        }
        // Counts the zip files still in the app's files directory after the upload.
        System.out.println("zips left here: " + new File(app.getFilesDir().getPath()).list((dir, name) -> name.endsWith(".zip")).length);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        listener = new Listener();
        manager.registerShake(listener);
        System.out.println("device: shaken for 300 ms");
        // 16 readings, 20 ms apart from 0 to 300 ms inclusive; x is 15 on multiples of 40 ms and
        // -15 between, so 0 ms gives 15, 20 ms gives -15, 40 ms gives 15.
        for (long time = 0; time <= 300_000_000L; time += 20_000_000L) {
            float x = time % 40_000_000L == 0 ? 15f : -15f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, 15f, 0f}).setTimestamp(time).build());
        }
        listener.await();
        manager.unRegisterShake();
        server.stop();

        System.out.println("== com.quavatro.ikcvcamera");
        // A default CameraInfo: facing back, orientation 0, as camera id 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        IKCVEffectsRender render = new IKCVEffectsRender(activity);
        render.camera().switchCamera();
        render.setTakePictureCallback(path -> System.out.println("picture taken: " + path));
        render.setGuestureListener(type -> System.out.println("gesture type " + type));
        // Texture name 0; the render gets this surface as though a view had made it.
        SurfaceTexture surface = new SurfaceTexture(0);
        render.onSurfaceTextureAvailable(surface, 720, 1280);
        render.setOutputTextureProxy(new IKCVTextureOutputHandler() {
            public void createGLResource(int width, int height) { System.out.println("output: " + width + "x" + height); }
            public void destroyGLResource() { }
            public void processTexture(EGLContext egl, int textureId, int orientation) {
                System.out.println("output: texture " + textureId + ", orientation " + orientation);
            }
        });
        render.beautyWhite(0.25f, false, true);
        render.smooth(0.17f, true, true);
        render.reshape(0.3f, 1, false, true);
        render.specialEffect("sparkle.bundle");
        render.showGuesture(true);
        render.showAliment(true);
        HostExample.awaitRenderThread();
        System.out.println("device: held with its right side up");
        // Gravity all on x, which the printed line describes as right side up.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0f, 0f}).setTimestamp(1).build());
        System.out.println("effects applied: " + EffectsNative.effectParams(render.mEffectHandle).size());
        EffectsNative.reportTrigger(render.mEffectHandle, "{\"trigger\":{\"hands\":[{\"type\":\"3\"}]}}");
        System.out.println("device: preview frame");
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of one 640x480 frame at 12 bits per pixel, as
        // in NV21.
        shadowOf(HostExample.DeviceCamera.current).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        HostExample.awaitRenderThread();
        render.takePicture();
        HostExample.awaitRenderThread();
        // Delivers what the picture step posted to the main looper, such as the picture callback.
        shadowOf(Looper.getMainLooper()).idle();
        IKCVImage image = new IKCVImage();
        image.setPathInput("blend/placeholder.png", activity);
        image.setPathOutput(app.getCacheDir().getPath(), "image.png");
        image.setDelegate(render);
        // The steps run in this order on the render thread, since IKCVGLThread runs its tasks one
        // at a time in the order queued and owns the EGL context.
        render.runOnRenderThread(() -> {
            image.createGLResource();
            image.process();
            image.destroyGLResource();
            image.release();
        });
        HostExample.awaitRenderThread();
        android.graphics.Bitmap processed = BitmapFactory.decodeFile(new File(app.getCacheDir(), "image.png").getPath());
        System.out.println("IKCVImage wrote " + processed.getWidth() + "x" + processed.getHeight());
        render.onSurfaceTextureDestroyed(surface);
        // _glThread is null once the render has torn down its thread.
        System.out.println("render destroyed, thread ended: " + (render._glThread == null));
    }

    /**
     * Synchronized so lines from pool threads print whole, one at a time, before each count down.
     */
    private static synchronized void print(String what, CountDownLatch done) {
        System.out.println(what + " on " + Thread.currentThread().getName());
        done.countDown();
    }

    /** Prints each call and waits, running the main looper, for the upload to end. */
    static class Listener implements LogUploadListener {
        /**
         * Set by onSuccess or onFailure; await stops once it is true, or after about ten seconds.
         */
        private boolean ended;

        public void onStart() { System.out.println("upload onStart"); }
        public void onProgress(long total, long finished) { System.out.println("upload onProgress " + finished + "/" + total); }
        public void onSuccess(String url) { System.out.println("upload onSuccess " + url); ended = true; }
        public void onFailure(int code, String msg) { System.out.println("upload onFailure " + code + " " + msg); ended = true; }

        void await() throws InterruptedException {
            for (int i = 0; i < 1000 && !ended; i++) {
                Thread.sleep(10);
                // Idled on every pass so upload callbacks posted to the main looper run here.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Reads a FlatBuffers table's slots with the library's own Table. */
    static class Message extends Table {
        Message(ByteBuffer buffer) {
            // The root offset counts from its own position: with position 12 and 8 stored there,
            // the table starts at 20.
            __reset(buffer.position() + buffer.getInt(buffer.position()), buffer);
        }

        byte slotByte(int slot) {
            // A slot's vtable entry sits at 4 + 2 * slot, so slot 0 reads entry 4 and slot 1 reads
            // entry 6; __offset gives the field's offset from the table start.
            return bb.get(bb_pos + __offset(4 + 2 * slot));
        }

        int slotInt(int slot) {
            // The same vtable lookup as slotByte, reading four bytes.
            return bb.getInt(bb_pos + __offset(4 + 2 * slot));
        }
    }
}
