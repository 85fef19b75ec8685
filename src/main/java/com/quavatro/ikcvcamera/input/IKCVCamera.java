/*
 * Drives one legacy android.hardware.Camera for preview capture and still pictures. Every
 * startRunning opens the device afresh through _setupCamera, releasing any earlier one. That
 * method picks the formats, preview size, focus, flash, scene and white balance, sizes the shared
 * frame buffer and restores zoom and torch, so the setters for position, resolution, zoom and
 * focus restart the camera to take effect. Frames reach the owner through one callback buffer that
 * goes back to the camera after each frame, while pictures reach it as NV21. Observers get start,
 * stop and open-failure codes, and setOwner and createBuffer must come before startRunning.
 */
package com.quavatro.ikcvcamera.input;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.quavatro.ikcvcamera.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own autofocus and preview callback, and keeps all camera state in public fields that
 * callers can read directly.
 */
public class IKCVCamera implements Camera.AutoFocusCallback, Camera.PreviewCallback {

    public static final String LOG_TAG = "IKCVCamera";

    /**
     * Positions and formats alias the Android values, while the resolution and flash codes are
     * local indices read by _getCameraSize and resetFlashMode.
     */
    public static class Config {
        public static final int POSITION_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
        public static final int POSITION_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

        public static final int FORMAT_NV21 = ImageFormat.NV21;
        public static final int FORMAT_YV12 = ImageFormat.YV12;

        /**
         * These codes index the size table in _getCameraSize, and _getCameraResolution(Size) maps
         * a chosen preview size back onto them.
         */
        public static final int RESOLUTION_1080P = 0;
        public static final int RESOLUTION_720P = 1;
        public static final int RESOLUTION_480P = 2;
        public static final int RESOLUTION_144P = 3;

        public static final int FLASH_OFF = 0;
        public static final int FLASH_ON = 1;
        public static final int FLASH_AUTO = 2;
        public static final int FLASH_TORCH = 3;

        /**
         * Half the side of the focus square in the -1000..1000 focus-area coordinates, so a point
         * gives a 200-wide square before clamping.
         */
        public static final int FOCUS_RADIUS = 100;
    }

    /**
     * This flag only counts while a camera is open, which is why isRunning checks both.
     */
    public boolean _isRunning = false;
    /**
     * Only a flag for callers, since this class does not flip frames itself; setCameraPosition
     * sets it only when a position change causes a restart.
     */
    public boolean _isMirrored = false;
    /**
     * Zoom index last applied by setZoomFactor, and reapplied each time the camera opens.
     */
    public int _zoomFactor = 1;
    /**
     * Flash code asked for through setTorchMode; _setupCamera reapplies it after each open unless
     * it is FLASH_OFF.
     */
    public int _torchMode = Config.FLASH_OFF;
    /**
     * Both formats are overwritten on each open with what the device supports.
     */
    public int _cameraPreviewFormat = Config.FORMAT_NV21;
    public int _cameraPictureFormat = Config.FORMAT_NV21;
    /**
     * Requested resolution code; after each open it is replaced by the class of the preview size
     * actually chosen.
     */
    public int _cameraResolution  = Config.RESOLUTION_720P;
    /**
     * Half of the device's exposure range, set on open, which setExposureCompensation scales into.
     */
    public int _maxExposureCompensation;
    public int _minExposureCompensation;
    /**
     * The single preview callback buffer; startRunning refuses to run while it is null, and
     * _setupCamera resizes it to the preview size.
     */
    public byte[] _cameraBuffer = null;
    /**
     * Last point given to setFocusPoint on a device with focus areas, and null until then.
     */
    public Point _focusPoint = null;
    public Camera _camera = null;
    /**
     * facing holds the wanted position, but _getCameraID overwrites the whole struct with the
     * matched camera's info, which is where the orientation comes from.
     */
    public Camera.CameraInfo _cameraInfo = new Camera.CameraInfo();
    /**
     * Receives frames and pictures and supplies the preview texture and frame rate; without it,
     * frames are dropped and no texture is set.
     */
    public IKCVCameraProxy _iOwner;
    public Vector<IKCVCameraObserver> _cameraObservers = new Vector<>();// 相机监控对象

    /**
     * Starts with the front camera selected, and nothing is opened until startRunning.
     */
    public IKCVCamera() {
        this._cameraInfo.facing = Config.POSITION_FRONT;
    }

    public void addSessionObserver(IKCVCameraObserver observer) {
        this._cameraObservers.add(observer);
    }

    /**
     * One 4:2:0 frame such as NV21 takes 1.5 bytes per pixel, so 1280x720 gives 1280*720*3/2 =
     * 1382400. The size here is only a first guess, since _setupCamera reallocates the buffer when
     * the preview size differs.
     */
    public void createBuffer(int width, int height) {
        this._cameraBuffer = new byte[width * height * 3 / 2];
    }

    /**
     * After this, startRunning returns without opening anything until createBuffer is called
     * again.
     */
    public void destroyBuffer() {
        this._cameraBuffer = null;
    }

    public void enableMirrored(boolean isMirrored) {
        this._isMirrored = isMirrored;
    }

    public Point focusPoint() {
        return this._focusPoint;
    }

    public int getCameraPosition() {
        return this._cameraInfo.facing;
    }

    /**
     * The frame rate lives in the owner, so this is 0 when there is none.
     */
    public int getFramePerSecond() {
        return this._iOwner != null ? this._iOwner.getFramePerSecond() : 0;
    }

    public int getOrientation() {
        return this._cameraInfo.orientation;
    }

    public IKCVCameraProxy getOwner() {
        return this._iOwner;
    }

    public int getPictureFormat() { return this._cameraPictureFormat; }

    public int getPreviewFormat() {
        return this._cameraPreviewFormat;
    }

    public int getResolution() { return this._cameraResolution; }

    /**
     * Reads the size the camera currently delivers from its parameters, and returns null while
     * closed.
     */
    public synchronized Point getSampleBufferSize() {
        if (null == this._camera) {
            return null;
        }
        Camera.Parameters parameters = this._camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        return new Point(size.width, size.height);
    }

    public int getTorchMode() { return this._torchMode; }

    public boolean isMirrored() {
        return this._isMirrored;
    }

    /**
     * Asks the device again instead of reading _cameraPictureFormat, so it needs an open camera;
     * it is true only when NV21 is the first of NV21, YV12 and JPEG in the supported list.
     */
    public boolean isNV21() {
        Camera.Parameters parameters = this._camera.getParameters();
        int pictureFormat = this._getCameraPictureFormat(parameters);
        return Config.FORMAT_NV21 == pictureFormat;
    }

    public boolean isOpen() { return null != this._camera; }

    public boolean isRunning() {
        return this.isOpen() && this._isRunning;
    }

    /**
     * Needs an open camera, and gives false when the device lists no flash modes.
     */
    public boolean isSupportTorch() {
        Camera.Parameters parameters = this._camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {

    }

    /**
     * Runs for each frame written into the buffer queued with addCallbackBuffer.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame is passed on only when an owner exists and its length matches the buffer sized
        // for the current preview.
        if (null != data
                && this._iOwner != null
                && data.length == this._cameraBuffer.length) {
            Camera.Parameters parameters = this._camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            // The owner gets the buffer itself, which is queued back to the camera right after, so
            // the owner must copy any data it keeps beyond this call.
            this._iOwner.onPreviewFrame(data, size.width, size.height);
            this._camera.addCallbackBuffer(this._cameraBuffer);
        }
    }

    /**
     * A closed camera makes this a no-op. It stops first so observers hear CAMERA_STOP, and it
     * drops the buffer too, so createBuffer must run before the next startRunning.
     */
    public synchronized void release() {
        if (!this.isOpen()) {
            return;
        }
        this.stopRunning();
        this._camera.release();
        this._camera = null;
        this._cameraBuffer = null;
    }

    public void removeSessionObserver(IKCVCameraObserver observer) { this._cameraObservers.remove(observer); }

    /**
     * Maps a flash code to the Android mode, with any unknown code meaning off, and writes it only
     * when the device lists that mode; it needs an open camera.
     */
    public void resetFlashMode(int mode) {
        Camera.Parameters parameters = this._camera.getParameters();
        String flashMode;
        if (Config.FLASH_TORCH == mode) {
            flashMode = Camera.Parameters.FLASH_MODE_TORCH;
        } else if (Config.FLASH_AUTO == mode) {
            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
        } else if(Config.FLASH_ON == mode) {
            flashMode = Camera.Parameters.FLASH_MODE_ON;
        } else {
            flashMode = Camera.Parameters.FLASH_MODE_OFF;
        }

        if(this._setupCameraFlashMode(parameters, flashMode)) {
            this._camera.setParameters(parameters);
        }
    }

    /**
     * When stopped, only the wanted facing changes and the next startRunning opens that camera;
     * when running, it restarts at once and sets the mirror flag to true for front and false for
     * back.
     */
    public void setCameraPosition(int position) {
        if (position == this._cameraInfo.facing) {
            return;
        }
        this._cameraInfo.facing = position;
        if (this.isRunning()) {
            this.stopRunning();
            this.startRunning();
            this.enableMirrored(this._cameraInfo.facing == Config.POSITION_FRONT);
        }
    }

    /**
     * Treats 50 as neutral and scales onto the halved device range. With a device maximum of 12,
     * _max is 6, so 75 gives 25*6/50 = 3 and 100 gives 6. Integer division truncates, so 55 gives
     * 5*6/50 = 0. It needs an open camera and does not restart it.
     */
    public void setExposureCompensation(int compensation) {
        Camera.Parameters parameters = this._camera.getParameters();

        int level = 0;
        if (compensation >= 50) {
            level = (compensation-50)*this._maxExposureCompensation/50;
        } else {
            level = (50-compensation)*this._minExposureCompensation/50;
        }

        parameters.setExposureCompensation(level);

        this._camera.setParameters(parameters);
    }

    /**
     * The point is in focus-area coordinates, -1000..1000 on each axis; a closed camera is
     * ignored, and any exception is only logged.
     */
    public void setFocusPoint(Point point) {
        if (!this.isOpen()) {
            return;
        }
        try {
            boolean isStart = this.isRunning();
            // The restart reopens the camera, so it comes first and the focus is set on the
            // camera that then runs.
            if (isStart) {
                this.stopRunning();
                this.startRunning();
            }
            this._camera.cancelAutoFocus();
            Camera.Parameters parameters = this._camera.getParameters();
            // Without focus-area support the point is not stored, but autofocus still runs in auto
            // mode.
            if (parameters.getMaxNumFocusAreas() > 0) {
                this._focusPoint = point;
                parameters.setFocusAreas(this._getFocusAreas(point));
            } else {
                Log.e(LOG_TAG, "Not support FocusAreas");
            }
            // Replaces the continuous mode chosen on open, until the next open.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            this._camera.setParameters(parameters);
            // Starts a single focus pass, reported to onAutoFocus.
            this._camera.autoFocus(this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed: setFocusPoint");
            e.printStackTrace();
        }
    }

    /**
     * Only forwards to the owner, and the camera parameters are not touched.
     */
    public void setFramePerSecond(int fps) {
        if (this._iOwner != null) {
            this._iOwner.setFramePerSecond(fps);
        }
    }

    public void setOwner(IKCVCameraProxy proxy) {
        this._iOwner = proxy;
    }

    /**
     * Ignored while closed. When open but stopped, the code is stored for the next open, where the
     * device may settle on a different class that replaces it.
     */
    public void setResolution(int size) {
        if (this.isOpen() && size != this._cameraResolution) {
            this._cameraResolution = size;
            if (this.isRunning()) {
                this.stopRunning();
                this.startRunning();
            }
        }
    }

    /**
     * _torchMode is recorded even when the device lacks that flash mode, so the same code is tried
     * again on every open.
     */
    public void setTorchMode(int torch) {
        if(!this.isOpen()) { return; }
        if (torch != this._torchMode) {
            this.resetFlashMode(torch);
            this._torchMode = torch;
        }
    }

    /**
     * Needs an open camera with zoom support, and otherwise nothing changes.
     */
    public void setZoomFactor(int zoomFactor) {
        if (!this.isOpen()) { return; }
        try {
            Camera.Parameters parameters = this._camera.getParameters();
            if (parameters.isZoomSupported()) {
                int maxZoom = parameters.getMaxZoom();
                // Clamps to 1..maxZoom, so with maxZoom 30 a request of 50 becomes 30 and 0
                // becomes 1.
                zoomFactor = Math.max(1, Math.min(maxZoom, zoomFactor));
                parameters.setZoom(zoomFactor);
                boolean isStart = this.isRunning();
                // Stop, write, then start: the start reopens the camera and _setupCamera reapplies
                // _zoomFactor, which is why the field is set before the start.
                if (isStart) {
                    this.stopRunning();
                }
                this._camera.setParameters(parameters);
                this._zoomFactor = zoomFactor;
                if (isStart) {
                    this.startRunning();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed: setZoomFactor");
            e.printStackTrace();
        }
    }

    /**
     * Needs createBuffer first, and it opens the camera even when one is already open but stopped.
     */
    public void startRunning() {
        if (this.isRunning() || this._cameraBuffer == null) { return; }
        this._setupCamera(this._cameraInfo.facing);
        // A camera that failed to open has been reported to the observers, and nothing runs.
        if (!this.isOpen()) { return; }
        // Queues the one buffer, which onPreviewFrame queues again after each frame.
        this._camera.addCallbackBuffer(this._cameraBuffer);
        this._camera.startPreview();
        this._isRunning = true;
        // Observers are told only after the preview has started.
        for (int i = 0; i < this._cameraObservers.size(); ++i) {
            this._cameraObservers.get(i).onObservedCamera(IKCVCameraObserver.CAMERA_START);
        }
    }

    /**
     * Observers hear CAMERA_STOP before the preview stops, and the device stays open until the
     * next start or release.
     */
    public void stopRunning() {
        if (!this.isRunning()) { return; }
        for (int i = 0; i < this._cameraObservers.size(); ++i) {
            this._cameraObservers.get(i).onObservedCamera(IKCVCameraObserver.CAMERA_STOP);
        }
        this._isRunning = false;
        this._camera.stopPreview();
        this._camera.setPreviewCallback(null);
    }

    /**
     * Any facing other than front switches to front.
     */
    public void switchCamera() {
        this.setCameraPosition(Config.POSITION_FRONT == this._cameraInfo.facing ? Config.POSITION_BACK : Config.POSITION_FRONT);
    }

    /**
     * Acts only while running; the shutter and raw callbacks are null, so only the JPEG callback
     * acts.
     */
    public void takePicture() {
        if (this.isRunning() && null != this._camera) {
            this._camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Null JPEG data is only logged.
                    if (null == data) {
                        Log.d(LOG_TAG, "takePicture jpeg data is null");
                        return;
                    }
                    //将JPEG格式图片数据解码为Bitmap
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    //将生成的bitmap对象，作为参数传给bitmapToNv21函数
                    byte[] dataNv21 = ImageUtils.bitmapToNv21(bitmap);

                    Log.d(LOG_TAG, "takePicture jpeg length:" + data.length);
                    // The size reported is the picture size, which _setupCamera sets equal to the
                    // preview size.
                    Camera.Parameters parameters = _camera.getParameters();
                    Camera.Size size = parameters.getPictureSize();
                    Log.d(LOG_TAG, "takePicture jpeg width:" + size.width + " height:" + size.height);

                    // The owner gets the NV21 bytes converted from the decoded bitmap, not the
                    // JPEG.
                    _iOwner.onTakePicture(dataNv21, size.width, size.height);
                    // The preview stops once a picture is taken, so the buffer is queued again and
                    // the preview restarted.
                    _camera.addCallbackBuffer(_cameraBuffer);
                    _camera.startPreview();
                }
            });
        }
    }

    public int zoomFactor() { return this._zoomFactor; }

    /**
     * Gives 1 while closed.
     */
    public int zoomFactorMax() { return this.isOpen() ? this._camera.getParameters().getMaxZoom() : 1; }

    /**
     * Scans cameras in index order and returns the first with the wanted facing, or -1. Each
     * getCameraInfo call writes into _cameraInfo, so after a match it holds that camera's
     * orientation.
     */
    private int _getCameraID(int position) {
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; ++i) {
            Camera.getCameraInfo(i, this._cameraInfo);
            if (this._cameraInfo.facing == position) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first entry of the supported list that is NV21, YV12 or JPEG, in the list's own
     * order rather than by preference; otherwise it returns the first supported format, or 0 for
     * an empty list.
     */
    private int _getCameraPictureFormat(Camera.Parameters parameters) {
        List<Integer> pictureFormats = parameters.getSupportedPictureFormats();
        for (Integer i : pictureFormats) {
            if (Config.FORMAT_NV21 == i) {
                return i;
            } else if (Config.FORMAT_YV12 == i) {
                return i;
            } else if (ImageFormat.JPEG == i) {
                return ImageFormat.JPEG;
            }
        }
        return pictureFormats.size() > 0 ? pictureFormats.get(0) : 0;
    }

    /**
     * Returns the first NV21 or YV12 in list order, or JPEG when neither is listed.
     */
    private int _getCameraPreviewFormat(Camera.Parameters parameters) {
        List<Integer> previewFormats = parameters.getSupportedPreviewFormats();
        for (Integer i : previewFormats) {
            if (Config.FORMAT_NV21 == i) {
                return i;
            } else if (Config.FORMAT_YV12 == i) {
                return i;
            }
        }
        return ImageFormat.JPEG;
    }

    /**
     * Classes a size by its height alone, so 1280x720 gives RESOLUTION_720P, 800x600 gives
     * RESOLUTION_480P, and anything under 480 gives RESOLUTION_144P.
     */
    private int _getCameraResolution(Camera.Size size) {
        int width = size.width;
        int height = size.height;
        if (height >= 1080) {
            return Config.RESOLUTION_1080P;
        } else if (height >= 720) {
            return Config.RESOLUTION_720P;
        } else if (height >= 480) {
            return Config.RESOLUTION_480P;
        } else {
            return Config.RESOLUTION_144P;
        }
    }

    /**
     * Chooses the preview size for a requested portrait width and height, and writes it into
     * parameters.
     */
    private Camera.Size _getCameraResolution(Camera.Parameters parameters, int width, int height) {
        // Preview sizes are listed in landscape on such sensors, so a request for 720x1280 is
        // searched as 1280x720.
        if (90 == this._cameraInfo.orientation || 270 == this._cameraInfo.orientation) {
            // sensor is rotated: swap the requested width and height
            int temp;
            temp = width;
            width = height;
            height = temp;
        }
        List<Camera.Size> supports = parameters.getSupportedPreviewSizes();
        Camera.Size preview = null;
        // Sorting widest first makes the fallback below take the widest size that fits;
        // Collections.sort is stable, so equal widths keep the device order.
        Collections.sort(supports, new ComparatorWidthDescend());
        for (int i = 0; i < supports.size(); ++i) {
            Camera.Size size = supports.get(i);
            if (size.width == width && size.height == height) {
                preview = size;
                break;
            }
        }
        // With no exact match, it takes the first size no larger on both sides. With 1920x1080,
        // 1440x1080, 960x720 and 640x480 supported and 1280x720 wanted, 960x720 is chosen.
        if (null == preview) {
            for (int i=0;i < supports.size(); ++i) {
                Camera.Size size = supports.get(i);
                if (size.width <= width && size.height <= height) {
                    preview = size;
                    break;
                }
            }
        }
        parameters.setPreviewSize(preview.width, preview.height);
        return preview;
    }

    /**
     * Builds one square around the point and clamps each side into the -1000..1000 focus space.
     * For example, (950, 0) gives left 850, top -100 and bottom 100, and right 1050 becomes 1000.
     */
    private List<Camera.Area> _getFocusAreas(Point point) {
        List<Camera.Area> areas = new ArrayList<Camera.Area>();
        int left, top, right, bottom;
        left = point.x - Config.FOCUS_RADIUS;
        top = point.y - Config.FOCUS_RADIUS;
        right = point.x + Config.FOCUS_RADIUS;
        bottom = point.y + Config.FOCUS_RADIUS;
        Rect rect = new Rect(left, top, right, bottom);
        if (-1000 > rect.left) {
            rect.left = -1000;
        }
        if (-1000 > rect.top) {
            rect.top = -1000;
        }
        if (1000 < rect.right) {
            rect.right = 1000;
        }
        if (1000 < rect.bottom) {
            rect.bottom = 1000;
        }
        // Weight 1000 is the top of the allowed 1..1000 range.
        areas.add(new Camera.Area(rect, 1000));
        return areas;
    }

    /**
     * Opens the camera for a facing and applies all defaults, sending each failure to observers as
     * CAMERA_CREATE_FAILED.
     */
    private synchronized void _setupCamera(int position) {
        if (this._camera != null) {
            // Every start reopens the camera, so a stop and start reapplies all of these defaults,
            // apart from the zoom and torch mode restored below.
            // Any earlier camera is released first so the device can be opened again.
            this._camera.release();
            this._camera = null;
        }
        try {
            // _getCameraID also refreshes _cameraInfo, which _getCameraResolution reads for the
            // orientation, so this must run before the size is chosen.
            this._camera = Camera.open(this._getCameraID(position));
        } catch (Exception e) {
            for (int i = 0; i < this._cameraObservers.size(); ++i) {
                this._cameraObservers.get(i).onObservedCamera(IKCVCameraObserver.CAMERA_CREATE_FAILED);
            }
            Log.e(LOG_TAG, "Failed: Open Camera");
            e.printStackTrace();
            return;
        }
        if (!this.isOpen()) {
            for (int i = 0; i < this._cameraObservers.size(); ++i) {
                this._cameraObservers.get(i).onObservedCamera(IKCVCameraObserver.CAMERA_CREATE_FAILED);
            }
            return;
        }

        // Parameters are gathered in one object and written at the end, except that
        // _setupCameraResolution writes them early.
        Camera.Parameters parameters = this._camera.getParameters();
        this._cameraPreviewFormat = this._getCameraPreviewFormat(parameters);
        this._cameraPictureFormat = this._getCameraPictureFormat(parameters);
        parameters.setPreviewFormat(this._cameraPreviewFormat);
        parameters.setPictureFormat(this._cameraPictureFormat);
        // The texture comes from the owner, and without an owner no texture is set.
        this._setupPreviewTextureByOwner();
        this._setupCameraFocusMode(parameters);
        this._setupCameraResolution(parameters, this._cameraResolution);
        this._setupCameraFlashMode(parameters, Camera.Parameters.FLASH_MODE_OFF);
        this._setupCameraSceneMode(parameters, Camera.Parameters.SCENE_MODE_AUTO);
        this._setupCameraWhiteBalance(parameters, Camera.Parameters.WHITE_BALANCE_AUTO);
        // These are halves of the device range, so the full scale of setExposureCompensation
        // reaches only half of it.
        this._maxExposureCompensation = parameters.getMaxExposureCompensation() / 2;
        this._minExposureCompensation = parameters.getMinExposureCompensation() / 2;

        Camera.Size previewSize = parameters.getPreviewSize();
        Log.d("camdebug","reviewSize.width="+previewSize.width
                +"previewSize.height="+previewSize.height);

        // The picture size follows the preview size, and takePicture reports this size too.
        parameters.setPictureSize(previewSize.width, previewSize.height);

        // A zoom set by setZoomFactor is kept across reopen; 1 is the unzoomed default.
        if (1 != this._zoomFactor && parameters.isZoomSupported()) {
            parameters.setZoom(Math.min(this._zoomFactor, parameters.getMaxZoom()));
        }

        // The buffer is reallocated only when its length differs from one 4:2:0 preview frame, so
        // a buffer from createBuffer survives when the sizes agree.
        if(null == this._cameraBuffer || this._cameraBuffer.length != previewSize.width * previewSize.height * 3 / 2) {
            this._cameraBuffer = new byte[previewSize.width * previewSize.height * 3 / 2];
        }

        try {
            // setPreviewCallbackWithBuffer sends frames only into queued buffers, which
            // startRunning supplies.
            this._camera.cancelAutoFocus();
            this._camera.setParameters(parameters);
            this._camera.setPreviewCallbackWithBuffer(this);
        } catch (Exception e) {
            for (int i = 0; i < this._cameraObservers.size(); ++i) {
                this._cameraObservers.get(i).onObservedCamera(IKCVCameraObserver.CAMERA_CREATE_FAILED);
            }
            Log.e(LOG_TAG, "Failed: Camera setParameters");
            e.printStackTrace();
            return;
        }
        // The torch comes after setParameters because resetFlashMode reads the parameters back
        // from the device and writes them itself. Done earlier, it would be overwritten by the
        // FLASH_MODE_OFF written just above.
        if(Config.FLASH_OFF != this._torchMode) {
            this.resetFlashMode(this._torchMode);
        }
    }

    /**
     * Writes the mode only when it is listed, and returns false when the device lists no flash
     * modes or not this one.
     */
    private boolean _setupCameraFlashMode(Camera.Parameters parameters, String mode) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(mode)) {
            //Torch模式（常亮模式） FLASH_MODE_TORCH  预览和相机都可以开启闪光灯
            //Off模式（关闭模式）  FLASH_MODE_OFF     预览和相机都可以关闭闪光灯
            //Auto模式（自动模式） FLASH_MODE_AUTO    配合自动对焦，在需要补光的时候自动打开闪光灯
            //On模式（强制拍照模式） FLASH_MODE_ON    仅在拍照的时候打开闪光灯
            parameters.setFlashMode(mode);
            return true;
        }
        return false;
    }

    /**
     * Prefers continuous video, then continuous picture; otherwise it leaves the device default
     * and returns false.
     */
    private boolean _setupCameraFocusMode(Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes == null) {
            return false;
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            return true;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            return true;
        }
        return false;
    }

    /**
     * Writes the parameters at once so the chosen size is applied. An exception is reported to
     * observers, but setup goes on.
     */
    private void _setupCameraResolution(Camera.Parameters parameters, int resolution) {
        try {
            Point point = this._getCameraSize(resolution);
            Camera.Size size = this._getCameraResolution(parameters, point.x, point.y);
            this._camera.setParameters(parameters);
            // Stores the class of the size actually chosen, not the one asked for.
            this._cameraResolution = this._getCameraResolution(size);
        } catch (Exception e) {
            for (int i = 0; i < this._cameraObservers.size(); ++i) {
                this._cameraObservers.get(i).onObservedCamera(IKCVCameraObserver.CAMERA_CREATE_FAILED);
            }
            Log.e(LOG_TAG, "Failed: Camera setParameters");
            e.printStackTrace();
        }
    }

    /**
     * Gives portrait sizes per code, and any other value falls back to 720x1280.
     */
    private Point _getCameraSize(int resolution) {
        switch (resolution) {
            case Config.RESOLUTION_1080P: {
                return new Point(1080, 1920);
            }
            case Config.RESOLUTION_720P: {
                return new Point(720, 1280);
            }
            case Config.RESOLUTION_480P: {
                return new Point(480, 640);
            }
            case Config.RESOLUTION_144P: {
                return new Point(144, 192);
            }
        }
        return new Point(720, 1280);
    }

    /**
     * Sets the mode only when it is listed, and returns whether it was.
     */
    private boolean _setupCameraSceneMode(Camera.Parameters parameters, String mode) {
        List<String> sceneModes = parameters.getSupportedSceneModes();
        if (sceneModes != null && sceneModes.contains(mode)) {
            parameters.setSceneMode(mode);
            return true;
        }
        return false;
    }

    private boolean _setupCameraWhiteBalance(Camera.Parameters parameters, String mode) {
        List<String> balanceModes = parameters.getSupportedWhiteBalance();
        if (balanceModes != null && balanceModes.contains(mode)) {
            parameters.setWhiteBalance(mode);
            return true;
        }
        return false;
    }

    /**
     * A failure is reported to observers, but _setupCamera carries on.
     */
    private void _setupPreviewTextureByOwner() {
        if (null == this._iOwner) {
            return;
        }
        try {
            this._camera.setPreviewTexture(this._iOwner.getSurfaceTexture());
        } catch (Exception e) {
            for (int i = 0; i < this._cameraObservers.size(); ++i) {
                this._cameraObservers.get(i).onObservedCamera(IKCVCameraObserver.CAMERA_CREATE_FAILED);
            }
            Log.e(LOG_TAG, "Failed: Camera setPreviewTexture");
            e.printStackTrace();
        }
    }

    /**
     * object2 minus object1 sorts widths in descending order; widths are small, so the subtraction
     * cannot overflow.
     */
    public class ComparatorWidthDescend implements Comparator<Camera.Size> {

        private ComparatorWidthDescend() {}

        @Override
        public int compare(Camera.Size object1, Camera.Size object2) {
            return object2.width - object1.width;
        }
    }

    /**
     * Writes a JPEG at quality 90, creating the parent directories first.
     */
    private void saveBitmapToPath(Bitmap bitmap, String filePath) {
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            Log.e(LOG_TAG, "filePath-->" + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(LOG_TAG, "filePath-->" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes the bytes as they are, creating the parent directories first.
     */
    private void saveByteToPath(byte[] bitmap, String filePath) {
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmap);
            fos.close();
            Log.e(LOG_TAG, "filePath-->" + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(LOG_TAG, "filePath-->" + e.getMessage());
            e.printStackTrace();
        }
    }
}
