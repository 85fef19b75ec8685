/*
 * Tests the effects render and its camera under Robolectric. The render takes a surface texture,
 * starts the camera, runs work on its own render thread, and hands frames, gestures and effect
 * settings to the native effects layer, which the test reads back through EffectsNative. Private
 * helpers for rotation, cropping, preview size and focus areas are called by reflection with
 * hand-picked inputs. Tests that only call those helpers halt _glThread right after construction.
 */
package com.quavatro.ikcvcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.opengl.EGLContext;

import com.quavatro.ikcvcamera.input.IKCVCamera;
import com.quavatro.ikcvcamera.input.IKCVCameraObserver;
import com.quavatro.ikcvcamera.input.IKCVImage;
import com.quavatro.inke.effects.EffectsNative;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.example.HostExample;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostExample.DeviceCamera.class)
public class IKCVEffectsRenderTest {

    @Test
    public void aTextureViewsRenderDrawsFramesEffectsAndImages() throws Exception {
        Host host = new Host();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(host.sensors()).addSensor(accelerometer);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IKCVEffectsRender render = new IKCVEffectsRender(activity);
        // A camera that is never switched fails to open when only camera 0, with default info,
        // exists (see the third test). switchCamera is what lets it open here.
        render.camera().switchCamera();
        List<String> seen = new ArrayList<>();
        render.setGuestureListener(type -> seen.add("gesture " + type));
        SurfaceTexture surface = new SurfaceTexture(0);
        // The surface is 720x1280, yet the output proxy later reports 480x640 from
        // createGLResource rather than the surface size.
        render.onSurfaceTextureAvailable(surface, 720, 1280);
        render.setOutputTextureProxy(new IKCVTextureOutputHandler() {
            public void createGLResource(int width, int height) { seen.add(width + "x" + height); }
            public void destroyGLResource() { }
            public void processTexture(EGLContext egl, int textureId, int orientation) { seen.add("frame " + orientation); }
        });
        render.smooth(0.5f, true, true);
        render.specialEffect("fx.bundle");
        render.showAliment(true);
        HostExample.awaitRenderThread();
        host.feed(accelerometer, 1, 9.8f, 0f, 0f);
        // A native trigger report naming a hand of type 7 reaches the gesture listener as "gesture
        // 7".
        EffectsNative.reportTrigger(render.mEffectHandle, "{\"trigger\":{\"hands\":[{\"type\":\"7\"}]}}");
        // 640 * 480 * 3 / 2 bytes is one 640x480 frame at 12 bits per pixel, the size of an NV21
        // preview buffer.
        shadowOf(HostExample.DeviceCamera.current).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        HostExample.awaitRenderThread();
        // The order is checked as well: the output resource is created first, then the gesture
        // arrives, then the frame is processed with orientation 1.
        assertEquals(List.of("480x640", "gesture 7", "frame 1"), seen);
        // filter (4003 from the GL set-up), smooth, special effect, alignment, gesture types again
        List<EffectsNative.EffectParam> params = EffectsNative.effectParams(render.mEffectHandle);
        assertEquals(List.of(1006, 4003, 4005, 5003, 5007), params.stream().map(EffectsNative.EffectParam::effectId).sorted().collect(Collectors.toList()));
        // The special effect name is resolved to a file under handdetect in the app's external
        // files dir, and effect 5003 carries that path as JSON.
        String fx = activity.getExternalFilesDir(null) + "/handdetect/fx.bundle";
        assertTrue(params.contains(new EffectsNative.EffectParam(5003, true, new JSONObject().put("path", fx).toString())));

        IKCVImage image = new IKCVImage();
        image.setPathInput("blend/placeholder.png", activity);
        image.setPathOutput(host.app.getCacheDir().getPath(), "image.png");
        image.setDelegate(render);
        // createGLResource and process run on the render thread, and the output file is read only
        // after that thread has been awaited.
        render.runOnRenderThread(() -> {
            image.createGLResource();
            image.process();
        });
        HostExample.awaitRenderThread();
        Bitmap written = BitmapFactory.decodeFile(new File(host.app.getCacheDir(), "image.png").getPath());
        assertEquals(64, written.getWidth());
        assertEquals(64, written.getHeight());

        render.onSurfaceTextureDestroyed(surface);
        // Destroying the surface stops the render thread and clears the field.
        assertNull(render._glThread);
    }

    @Test
    public void theSurfaceCanGoBeforeTheRenderIsSetUpAndComeBack() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        IKCVEffectsRender render = new IKCVEffectsRender(new Host().app);
        render.camera().switchCamera();
        SurfaceTexture surface = new SurfaceTexture(0);
        // This keeps the render thread busy for 200 ms, so the available, destroyed, available
        // sequence is queued before any set-up runs. The preview must still be running at the end.
        render.runOnRenderThread(() -> LockSupport.parkNanos(200_000_000L));
        render.onSurfaceTextureAvailable(surface, 720, 1280);
        render.onSurfaceTextureDestroyed(surface);
        render.onSurfaceTextureAvailable(surface, 720, 1280);
        HostExample.awaitRenderThread();
        assertTrue(shadowOf(HostExample.DeviceCamera.current).isPreviewing());
        render.onSurfaceTextureDestroyed(surface);
    }

    @Test
    public void aRunningCameraKeepsZoomAndFocusAndAFailedOpenIsReportedOnce() {
        // Clears the cameras that other tests added, leaving camera 0 with default, back-facing
        // info as the only one.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        IKCVCamera front = new IKCVCamera();
        List<Integer> seen = new ArrayList<>();
        front.addSessionObserver(seen::add);
        front.createBuffer(640, 480);
        front.startRunning();
        // The unswitched camera fails to start. The failure reaches the observer exactly once, and
        // the camera is left not running.
        assertEquals(List.of(IKCVCameraObserver.CAMERA_CREATE_FAILED), seen);
        assertFalse(front.isRunning());

        IKCVCamera back = new IKCVCamera();
        back.switchCamera();
        back.createBuffer(640, 480);
        back.startRunning();
        back.setZoomFactor(5);
        // The point (100, -200) gives a 200x200 area centred on it: 100 ± 100 gives 0 to 200, and
        // -200 ± 100 gives -300 to -100. Setting it also requests autofocus.
        back.setFocusPoint(new Point(100, -200));
        Camera device = HostExample.DeviceCamera.current;
        assertTrue(shadowOf(device).isPreviewing());
        assertEquals(5, device.getParameters().getZoom());
        assertEquals(new Rect(0, -300, 200, -100), device.getParameters().getFocusAreas().get(0).rect);
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
    }

    @Test
    public void rotationsMapByPhoneOrientationAndFacing() {
        IKCVEffectsRender render = new IKCVEffectsRender(new Host().app, null);
        render._glThread.halt();
        // Rows follow phone orientations 0 to 3 and then -1; columns are back, then front.
        // Orientation 1 gives 270 for back and 90 for front, 2 gives the reverse, 3 gives 180 for
        // both, and 0 or an unknown value such as -1 gives 0.
        int[][] expected = {{0, 0}, {270, 90}, {90, 270}, {180, 180}, {0, 0}};
        int[] phone = {0, 1, 2, 3, -1};
        for (int i = 0; i < phone.length; i++) {
            for (int front = 0; front < 2; front++) {
                assertEquals(expected[i][front], (int) ReflectionHelpers.callInstanceMethod(render, "getDeviceRotation",
                        ClassParameter.from(int.class, phone[i]), ClassParameter.from(boolean.class, front == 1)));
            }
        }
        // Only 0, 90, 180 and 270 map to their own rotations. 450 and -90 are not normalised and
        // fall to CLOCK_ROTATE_0.
        int[] degrees = {0, 90, 180, 270, 450, -90};
        EffectsNative.frameRotate[] rotations = {EffectsNative.frameRotate.CLOCK_ROTATE_0, EffectsNative.frameRotate.CLOCK_ROTATE_90,
                EffectsNative.frameRotate.CLOCK_ROTATE_180, EffectsNative.frameRotate.CLOCK_ROTATE_270,
                EffectsNative.frameRotate.CLOCK_ROTATE_0, EffectsNative.frameRotate.CLOCK_ROTATE_0};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals(rotations[i], ReflectionHelpers.callInstanceMethod(render, "getDetectRotation", ClassParameter.from(int.class, degrees[i])));
        }
    }

    @Test
    public void aPictureIsCroppedToTheSurfacesAspectFromItsCentre() {
        IKCVEffectsRender render = new IKCVEffectsRender(new Host().app, null);
        render._glThread.halt();
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // A square 1080x1080 surface crops the 720x1280 picture to 720x720 around its centre.
        render._surfaceWidth = 1080;
        render._surfaceHeight = 1080;
        Bitmap cropped = crop(render, picture);
        assertEquals(720, cropped.getWidth());
        assertEquals(720, cropped.getHeight());
        // A matching aspect ratio returns the very same Bitmap, not a copy. This holds for
        // 720x1280 exactly and for 1080x1920, which is the same 9:16 ratio.
        render._surfaceWidth = 720;
        render._surfaceHeight = 1280;
        assertSame(picture, crop(render, picture));
        render._surfaceWidth = 1080;
        render._surfaceHeight = 1920;
        assertSame(picture, crop(render, picture));
    }

    private static Bitmap crop(IKCVEffectsRender render, Bitmap picture) {
        return ReflectionHelpers.callInstanceMethod(render, "cropBitmap", ClassParameter.from(Bitmap.class, picture),
                ClassParameter.from(int.class, picture.getWidth()), ClassParameter.from(int.class, picture.getHeight()));
    }

    @Test
    public void thePreviewSizeMatchesOrIsTheLargestThatFits() {
        IKCVCamera camera = new IKCVCamera();
        // With orientation 90, the portrait request is compared swapped against the landscape
        // sizes, so 720x1280 matches 1280x720 exactly.
        camera._cameraInfo.orientation = 90;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.Parameters parameters = Camera.open(0).getParameters();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        assertEquals(1280, previewSize(camera, parameters, 720, 1280).width);
        // 1080x1500, swapped to 1500x1080, matches nothing. 1920x1080 is too wide, so 1280x720 is
        // the largest that fits.
        assertEquals(1280, previewSize(camera, parameters, 1080, 1500).width);
        camera._cameraInfo.orientation = 0;
        // With orientation 0, the request stays 720 wide, so neither added size fits. The 640-wide
        // size the shadow parameters already list is chosen.
        assertEquals(640, previewSize(camera, parameters, 720, 1280).width);
    }

    private static Camera.Size previewSize(IKCVCamera camera, Camera.Parameters parameters, int width, int height) {
        return ReflectionHelpers.callInstanceMethod(camera, "_getCameraResolution", ClassParameter.from(Camera.Parameters.class, parameters),
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }

    @Test
    public void theFocusAreaIsClampedEdgeByEdge() {
        IKCVCamera camera = new IKCVCamera();
        // A 200-wide area centred at x = 950 would reach 1050. Its right edge is clamped to 1000
        // while the left stays at 850, so the area shrinks rather than shifts.
        assertEquals(new Rect(850, -100, 1000, 100), focusArea(camera, new Point(950, 0)));
        // Horizontally, -990 ± 100 gives -1090 to -890, and the left edge is clamped to -1000.
        // Vertically, 990 ± 100 gives 890 to 1090, and the bottom edge is clamped to 1000.
        assertEquals(new Rect(-1000, 890, -890, 1000), focusArea(camera, new Point(-990, 990)));
    }

    private static Rect focusArea(IKCVCamera camera, Point point) {
        List<Camera.Area> areas = ReflectionHelpers.callInstanceMethod(camera, "_getFocusAreas", ClassParameter.from(Point.class, point));
        // Every area gets weight 1000, the largest the camera API accepts.
        assertEquals(1000, areas.get(0).weight);
        return areas.get(0).rect;
    }
}
