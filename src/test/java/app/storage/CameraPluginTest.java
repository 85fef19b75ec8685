/*
 * Exercises the camera plugin through the test host, using the example host's camera and toast
 * shadows and two fake cameras: a back one at index 0 and a front one at index 1. Every test
 * starts after init at 360x640 and open_camera, so the first reply is already recorded.
 * Asynchronous results arrive as events on the listened event channel, once the render thread has
 * been awaited. Replies are read from host.received by index, and the indexes show that init and
 * dispose add no entry.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import app.example.HostExample;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostExample.DeviceCamera.class, HostExample.DeviceToast.class})
public class CameraPluginTest {
    private Host host;
    private Activity activity;

    @Before
    public void openTheBackCamera() throws InterruptedException {
        // The back camera is rotated 90 degrees and the front one 270. open_camera opens index 0,
        // as the first test asserts.
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new Host(new CameraPlugin(activity));
        host.listen("inke_camera_event");
        // init must come before open_camera; without it, open_camera answers "error no_init".
        host.send("inke_camera", "init", Map.of("width", 360.0, "height", 640.0));
        host.send("inke_camera", "open_camera", null);
        // Opening finishes on the render thread. Waiting here makes sure the camera and its
        // preview exist before any test reads them.
        HostExample.awaitRenderThread();
    }

    @After
    public void dispose() {
        host.send("inke_camera", "dispose", null);
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Test
    public void openAndTakeAPicture() throws InterruptedException {
        assertEquals(0L, host.received.get(0));
        Camera camera = HostExample.DeviceCamera.current;
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        // 720P asked for, none of that size: the largest that fits, 640x480
        assertEquals(640, camera.getParameters().getPreviewSize().width);

        host.send("inke_camera", "take_picture", null);
        HostExample.awaitRenderThread();
        Map<?, ?> event = (Map<?, ?>) host.await(1);
        assertEquals("take_picture", event.get("event"));
        File picture = new File((String) event.get("result"));
        assertEquals(new File(host.app.getExternalCacheDir(), "viva"), picture.getParentFile());
        // The file name is eight digits, an underscore and six digits, followed by .png.
        assertTrue(picture.getName(), picture.getName().matches("\\d{8}_\\d{6}\\.png"));
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        // Width and height are swapped from the 640x480 preview, which matches the back camera's
        // 90 degree orientation.
        assertEquals(480, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());
    }

    @Test
    public void openTwiceOrBeforeInitIsAnsweredAndDisposeLetsItStartOver() throws InterruptedException {
        Camera first = HostExample.DeviceCamera.current;
        host.send("inke_camera", "open_camera", null);
        // A second open while the camera is already open is still answered, with 0L.
        assertEquals(0L, host.received.get(1));
        // dispose releases the camera and drops the init state, so the next open_camera answers
        // "error no_init" until init is sent again.
        host.send("inke_camera", "dispose", null);
        assertTrue(shadowOf(first).isReleased());
        host.send("inke_camera", "open_camera", null);
        assertEquals("error no_init", host.received.get(2));
        host.send("inke_camera", "init", Map.of("width", 360.0, "height", 640.0));
        host.send("inke_camera", "open_camera", null);
        HostExample.awaitRenderThread();
        // The open that follows a fresh init answers 1L, not the 0L of the first open.
        assertEquals(1L, host.received.get(3));
        assertTrue(shadowOf(HostExample.DeviceCamera.current).isPreviewing());
    }

    @Test
    public void onTheApplicationContextAPictureIsTakenWithoutFlash() throws InterruptedException {
        // host.app is the application context, not an Activity. take_picture must still complete
        // there and send its event.
        Host appHost = new Host(new CameraPlugin(host.app));
        appHost.listen("inke_camera_event");
        appHost.send("inke_camera", "init", Map.of("width", 360.0, "height", 640.0));
        appHost.send("inke_camera", "open_camera", null);
        HostExample.awaitRenderThread();
        appHost.send("inke_camera", "take_picture", null);
        HostExample.awaitRenderThread();
        assertEquals("take_picture", ((Map<?, ?>) appHost.await(1)).get("event"));
        appHost.send("inke_camera", "dispose", null);
    }

    @Test
    public void switchFlashPictureCloseReopenAndDispose() throws InterruptedException {
        host.send("inke_camera", "switch_camera", null);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = HostExample.DeviceCamera.current;
        host.send("inke_camera", "switch_flash", null);
        // switch_flash toggles the flash mode: on after the first call, off after the second.
        assertEquals("on", front.getParameters().getFlashMode());
        host.send("inke_camera", "take_picture", null);
        HostExample.awaitRenderThread();
        assertEquals("take_picture", ((Map<?, ?>) host.await(1)).get("event"));
        // the front flash: the window at full brightness under a toast, for one second
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // Advancing the main looper by one second lets the delayed restore run. The value -1 means
        // the window no longer overrides the system brightness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        host.send("inke_camera", "switch_flash", null);
        assertEquals("off", front.getParameters().getFlashMode());

        // close_camera releases the device but, unlike dispose, keeps the init state, so
        // open_camera works again without a new init.
        host.send("inke_camera", "close_camera", null);
        assertTrue(shadowOf(front).isReleased());
        host.send("inke_camera", "open_camera", null);
        HostExample.awaitRenderThread();
        assertEquals(1L, host.received.get(2));
        assertTrue(shadowOf(HostExample.DeviceCamera.current).isPreviewing());

        host.send("inke_camera", "dispose", null);
        // After dispose, no render thread is left and the preview of the last camera is stopped.
        assertFalse(HostExample.renderThreads().findAny().isPresent());
        assertFalse(shadowOf(HostExample.DeviceCamera.current).isPreviewing());
        host.send("inke_camera", "zoom", null);
        // An unknown method name gets the host's NOT_IMPLEMENTED reply. It lands at index 3
        // because dispose added no reply.
        assertEquals(Host.NOT_IMPLEMENTED, host.received.get(3));
    }
}
