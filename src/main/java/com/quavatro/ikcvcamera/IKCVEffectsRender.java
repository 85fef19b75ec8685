/*
 * Runs camera preview frames through a native effects engine and onto a TextureView's surface, and
 * can turn a captured frame into a saved PNG. The constructor starts a GL render thread, and
 * create queues glInit on it, which builds the window surface, the external texture the camera
 * feeds, the shader programs, an offscreen texture with its framebuffer, and the native effect
 * handle. Each camera frame is copied and queued to drawFrameInternal, which draws the camera
 * image into the framebuffer, hands the bytes to native detection and processing, then draws the
 * result to screen or reads it back as a picture whose path is posted to mHandler. Beauty,
 * reshape, filter and gesture setters queue JSON parameters on the same thread, so they run in
 * order with drawing, and destroy queues glUninit and joins the thread.
 */
package com.quavatro.ikcvcamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavatro.ikcvcamera.gles.IKCVGLThread;
import com.quavatro.ikcvcamera.gles.IKGLShaderProgram;
import com.quavatro.ikcvcamera.gles.IKGLTools;
import com.quavatro.ikcvcamera.gles.WindowSurface;
import com.quavatro.ikcvcamera.input.IKCVCamera;
import com.quavatro.ikcvcamera.input.IKCVCameraObserver;
import com.quavatro.ikcvcamera.input.IKCVCameraProxy;
import com.quavatro.ikcvcamera.input.IKCVSourceInputProxy;
import com.quavatro.ikcvcamera.utils.CameraShader;
import com.quavatro.ikcvcamera.utils.IKCVAssetsHelper;
import com.quavatro.ikcvcamera.utils.SensorOrientation;
import com.quavatro.ikcvcamera.utils.SensorOrientationListener;
import com.quavatro.ikcvcamera.utils.ShaderMagic;
import com.quavatro.ikcvcamera.utils.Util;
import com.quavatro.inke.effects.EffectsNative;
import com.quavatro.inke.effects.IKCVEffectsListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IKCVEffectRender 必须按下面顺序使用:
 *
 * 1. 构造函数
 * 2. create
 * 3. drawFrame
 * 4. destroy
 *
 */
public class IKCVEffectsRender implements 
    TextureView.SurfaceTextureListener, SensorOrientationListener, IKCVCameraProxy, IKCVCameraObserver, IKCVSourceInputProxy {

    public final String TAG = "IKCVEffectRender";

    public Context       _contextAPP = null;

    /**
     * GL work and effect parameter changes are queued on this thread through runOnRenderThread;
     * destroy halts and joins it and then sets the field to null.
     */
    public IKCVGLThread    _glThread  = new IKCVGLThread();

    public IKCVCamera _camera = null;
    public IKCVCamera camera() { return _camera; }

    public WindowSurface   _textureWindow;

    public SensorOrientation         _sensor = new SensorOrientation();

    public IKCVTextureProcessHandler    _handlerInput;
    public IKCVTextureOutputHandler     _handlerOutput;

    /**
     * -1 means not created. The external OES texture backs _surfaceTexture, and the 2D texture is
     * attached to _framebuffer, receives the first drawing pass and is the input to
     * EffectsNative.process.
     */
    public int _texEXTDisplayID = -1;
    public int _texInternalID = -1;
    public int _framebuffer = -1;

    public IKGLShaderProgram  _program;
    public IKGLShaderProgram  _programEXT;

    public SurfaceTexture      _surfaceTexture = null;

    /**
     * The Surface that create makes for a SurfaceTexture; glUninit releases it.
     */
    public Surface _surfaceWindow = null;

    /**
     * _mvpTexture mirrors and rotates the camera image into the framebuffer; _mvpSurface scales
     * the processed texture onto the window.
     */
    public final float[]   _mvpTexture = new float[16];
    public final float[]   _mvpSurface = new float[16];

    public IKCVGuestureListener             _guestureTypeListener = null;

    public int _surfaceWidth;
    public int _surfaceHeight;

    public int _texWidth;
    public int _texHeight;

    /**
     * Set from sensor reports in onOrientationChange and read through getDeviceRotation, which
     * maps the initial -1 to 0 degrees.
     */
    public int _orientationPhone  = -1;
    /**
     * Starts at -1, so the first frame differs from it and builds _mvpTexture.
     */
    public int _orientationCamera = -1;

    public boolean   _isCreated          = false;
    public boolean   _isDataAndTexMirroredY = false;

    /**
     * Holds the most recent copied frame; each camera callback replaces it with a new array.
     */
    public byte[]  _data = null;

    /**
     * -1 means no native handle; drawFrame and drawPicture return early while it is -1, so frames
     * arriving before glInit reaches initEffects are dropped.
     */
    public int mEffectHandle = -1;

    /**
     * Set to identity by the constructors and passed to EffectsNative.process in both
     * drawFrameInternal and processFrame; nothing in this class changes it afterwards.
     */
    public float[] rotateMat = new float[16];

    /**
     * drawFrame only renders while this is SRC_TYPE_CAMERA.
     */
    public int _srouceType = SRC_TYPE_CAMERA;

    /**
     * reshape() indexes these by its index argument: the ten legacy names when new_version is
     * false, the eight newer names when it is true. An index past the chosen array throws
     * ArrayIndexOutOfBoundsException on the render thread, which only JSONException handling
     * surrounds.
     */
    public String [] reshape = new String[]{"reshape_facethin","reshape_eyeenlarge","reshape_forehead","reshape_nosethin","reshape_mouth","reshape_facelittle","reshape_chin","reshape_facenarrow","reshape_cheek","reshape_jaw"};
    public String [] reshape_new = new String[]{"face_thin","eye", "forehead" ,"nose", "mouth", "face_small", "jaw", "face_narrow"};

    /**
     * Built on the first picture frame to upload YUV bytes as a texture, and cleared by destroy.
     */
    public ShaderMagic mShaderMagic = null;
    public boolean isNV21 = false;
    public CancleFlashRunnable removeFlashRun;

    /**
     * This constructor alone copies the effect assets, runs the uuid check and sets
     * mGuestureTypeJson.
     */
    public IKCVEffectsRender(Context appContext) {

        _contextAPP = appContext;
        _camera     = new IKCVCamera();
        _camera.setOwner(this);
        // Started here so that runOnRenderThread works before create is called.
        _glThread.start();

        Matrix.setIdentityM(rotateMat, 0);

        // 特效资源存放目录,该目录需要可读写
        String handpath = _contextAPP.getExternalFilesDir(null).getAbsolutePath() + File.separator + "handdetect";

        // 复制资源文件到特效资源目录
        String[] names = {"face_reshape_eagle.model", "face_white.png", "libgbdfbmjnfou_32.so",
                "libgbdfefufdu98.so", "libiefufdu_v22.so", "libisfdph_det2.so", "face_white_new.png", "face_reshape_zip.zip","viva_filter.bundle"};
        // Copies into the same handdetect directory that initEffects and every effect setter read
        // from.
        IKCVAssetsHelper.copyResources(appContext, names, handpath);

        String uuid = "hKp8/FVi0apG30khSKoQYk+m1zLPMSEndoZDdeQfVMYChEMRRWexaMsp1mLlmtfqmca/pKkl8IBJ5Fx74m+pv4xTu+db1YzVfe52ypcqvglETqKBZ6b3JcUmnTKzix+k/r6nT3teBq7Nh8QRqijC31tqtT1LsXT2q0zNecQply+B3f0rYz5pSilP0zqty8BTd4Q5dYsxuZJdCLgVFIJyPw==";

        // 检测uuid与对应的license
        int ret = EffectsNative.checkLicense(uuid);
        // The result is only logged, so construction continues whatever the check returns.
        Log.i(TAG, "checkLicense return is " + ret);

        // Sent with parameter 5007 by showGuesture, and again after each gesture trigger.
        mGuestureTypeJson = "{\"types\":[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13],\"istest\":\"true\"}";
    }

    /**
     * create calls _camera.createBuffer without a null check, so a null camera here must be
     * replaced before create.
     */
    public IKCVEffectsRender(Context appContext, IKCVCamera camera) {

        _contextAPP = appContext;
        _camera     = camera;
        if (_camera != null) {
            _camera.setOwner(this);
        }
        _glThread.start();

        Matrix.setIdentityM(rotateMat, 0);
    }

    public interface PictureCallback {
        void onPictureTaken(String path);
    }

    /**
     * Undoes the front flash: writes the saved brightness back into the window attributes and
     * cancels the white toast. The Activity is held weakly so this pending runnable does not keep
     * it alive.
     */
    public static class CancleFlashRunnable implements Runnable {

        public final WeakReference<Activity> mActivity;
        public WindowManager.LayoutParams flp;
        public float sysBrightness;
        public Toast toast;

        public CancleFlashRunnable(Activity context, Toast toast, WindowManager.LayoutParams flp, float sysBrightness) {
            mActivity = new WeakReference<>(context);
            this.toast = toast;
            this.flp = flp;
            this.sysBrightness = sysBrightness;

        }

        @Override
        public void run() {

            flp.screenBrightness = sysBrightness;
            mActivity.get().getWindow().setAttributes(flp);

            toast.cancel();
        }
    }

    /**
     * Imitates a front flash by raising the window to full brightness and showing a white toast
     * sized to the display, then has removeFlashRun undo both one second later through mHandler.
     */
    private void createFlashView(Context context) {

        Activity activity = (Activity) context;
        WindowManager.LayoutParams lp;

        lp = activity.getWindow().getAttributes();
        // lp is the window's own attributes object; keeping it lets the runnable write the saved
        // brightness back into the same object.
        flashViewParams = lp;
        //记录当前的屏幕亮度
        float sysBrightness = lp.screenBrightness;
        lp.screenBrightness = 1.0f;//调整到最亮
        activity.getWindow().setAttributes(lp);

        // The toast and its white view are built once and reused on later flashes until destroy
        // clears flashView.
        if (flashView == null) {
            flashView = Toast.makeText(context, null, Toast.LENGTH_SHORT);
            flashView.setGravity(Gravity.CENTER, 0, 0);
            LinearLayout toastView = (LinearLayout) flashView.getView();
            toastView.setBackgroundColor(Color.WHITE);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
            params.setMargins(0, 0, 0, 0);
            textView.setLayoutParams(params);
            textView.setBackgroundColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            toastView.addView(textView);
            toastView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        flashView.show();

        // Built once, so the brightness it restores is the value read on the first flash after
        // create or destroy.
        if (removeFlashRun == null) {
            removeFlashRun = new CancleFlashRunnable((Activity) _contextAPP, flashView, flashViewParams, sysBrightness);
        }

        // Posted on mHandler, so the restore runs on the thread that constructed this object, 1000
        // ms later.
        mHandler.postDelayed(removeFlashRun, 1 * 1000);
    }

    public Toast flashView;
    public WindowManager.LayoutParams flashViewParams;

    public void openFrontFlash() {
        Log.d(TAG, "torchModel On=" + (_camera.getTorchMode() == IKCVCamera.Config.FLASH_ON) + "position is front = " + (_camera.getCameraPosition() == IKCVCamera.Config.POSITION_FRONT));
        // The flash only shows when the torch mode is on and the camera is the front one.
        if (_camera.getTorchMode() == IKCVCamera.Config.FLASH_ON && _camera.getCameraPosition() == IKCVCamera.Config.POSITION_FRONT) {
            // createFlashView casts the context to Activity for its window, so any other context
            // is rejected here.
            if (!(_contextAPP instanceof Activity)) {
                throw new RuntimeException("Only Activity Context can use for Front Flash");
            }
            createFlashView(_contextAPP);
        }
    }

    public boolean isCreated() { return _isCreated; }

    public void create(Surface surface, int width, int height) {

        // A second create while already created is logged and ignored, keeping the existing thread
        // and GL state.
        if (_isCreated) {
            Log.e(TAG, "Duplicate Operator, Already created IKCVCameraRender object");
            return;
        }
        _surfaceWidth  = width;
        _surfaceHeight = height;

        Log.d(TAG, "_surfaceWidth:" + _surfaceWidth + "_surfaceHeight:" + _surfaceHeight);

        // destroy ends the render thread, so a create after it starts a new one.
        if (_glThread == null) {
            _glThread = new IKCVGLThread();
            _glThread.start();
        }
        // The buffer is sized to the surface, and registering as observer lets onObservedCamera
        // receive CAMERA_START and CAMERA_STOP.
        _camera.createBuffer(width, height);
        _camera.addSessionObserver(this);
        _sensor.create(_contextAPP, this);
        // GL setup is only queued. _isCreated turns true before it is queued, so it holds when the
        // camera started in glInit reports, and isCreated() does not mean the GL resources exist yet.
        _isCreated = true;
        this.runOnRenderThread(new Runnable() {
            public void run() {
                IKCVEffectsRender.this.glInit(surface, width, height);
            }
        });
    }

    public void create(SurfaceTexture surface, int width, int height) {
        // Kept in _surfaceWindow so that glUninit can release it.
        _surfaceWindow = new Surface(surface);
        this.create(_surfaceWindow, width, height);
    }

    /**
     * Marks the object not created first, so onObservedCamera ignores later starts, then detaches
     * the sensor and camera observer. glUninit is queued before halt is requested, and join waits
     * for the render thread to end.
     */
    public void destroy() {
        if (!_isCreated) {
            return;
        }
        _isCreated = false;

        _sensor.destroy();
        _camera.removeSessionObserver(this);
        _camera.destroyBuffer();

        flashView = null;
        flashViewParams = null;
        removeFlashRun = null;
        // Its GL objects end with this render thread's context.
        mShaderMagic = null;

        this.runOnRenderThread(new Runnable() {
            public void run() {
                IKCVEffectsRender.this.glUninit();
            }
        });

        try {
            _glThread.halt();
            _glThread.join();
            // Cleared only after a successful join. After this the object has no render thread
            // until create starts a new one.
            _glThread = null;
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed: Camera Thread join");
            e.printStackTrace();
        }
    }

    /**
     * Makes the window surface current before any texture is created, since GL objects belong to
     * the current context. The camera is started only after _surfaceTexture exists, because
     * getSurfaceTexture hands out that field.
     */
    private void glInit(Surface window, int width, int height) {
        _textureWindow = _glThread.createSurfaceWindow(window, width, height);
        _textureWindow.makeCurrent();

        _texEXTDisplayID = IKGLTools.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        _surfaceTexture = new SurfaceTexture(_texEXTDisplayID);

        _camera.startRunning();

        // From how they are drawn, program 0 draws GL_TEXTURE_2D sources and program 1 draws the
        // external OES texture.
        _program = new IKGLShaderProgram(0);
        _programEXT = new IKGLShaderProgram(1);

        // Sized from _texWidth/_texHeight, which only onObservedCamera(CAMERA_START) sets. Until that has
        // run, they are still their default zero.
        _texInternalID = IKGLTools.createTextureWithSize(GLES20.GL_TEXTURE_2D, _texWidth, _texHeight);
        _framebuffer = IKGLTools.createFramebuffer(_texInternalID, 0);
        IKGLTools.glCheckError("GL Thread glRender3333333333");

        this.glUpdateMatrixSurface(_texWidth, _texHeight);
        this.glUpdateMatrixTexture();

        // Creates the native handle only if none exists, and queues the default filter behind this
        // runnable.
        initEffects(_texWidth,_texHeight);

        // Used only by generatePicture to read a processed texture back into memory.
        cameraShader = new CameraShader(false);
        cameraShader.load();
        cameraShader.createSaveRenderTex(_texWidth, _texHeight);

    }

    /**
     * Stops the camera first so no new frames are latched while textures, programs, the
     * framebuffer and the SurfaceTexture are torn down; the native handle is freed last and only
     * when one exists.
     */
    private void glUninit() {

        _camera.stopRunning();

        _textureWindow = null;
        if (_surfaceWindow != null) {
            _surfaceWindow.release();
            _surfaceWindow = null;
        }

        IKGLTools.destroyTexture(_texEXTDisplayID);
        _texEXTDisplayID = -1;

        IKGLTools.destroyTexture(_texEXTDisplayID);

        _program.release();
        _program = null;

        _programEXT.release();
        _programEXT = null;

        IKGLTools.destroyTexture(_texInternalID);
        _texInternalID = -1;

        IKGLTools.destroyFramebuffer(_framebuffer);
        _framebuffer = -1;

        cameraShader.release();

        _surfaceTexture.release();
        _surfaceTexture = null;

        if(mEffectHandle!=-1)
        {
            EffectsNative.uninit(mEffectHandle);
            mEffectHandle = -1;
        }
    }

    /**
     * Builds a scale-only matrix from IKGLTools.inputSizeScale; the y factor is negated to flip
     * the picture vertically. For example, a scale of (2, 1) gives x factor 0.5 and y factor -1.
     */
    private void glUpdateMatrixSurface(int width, int height) {
        float[] scale = IKGLTools.inputSizeScale(width, height, _surfaceWidth, _surfaceHeight);
        Matrix.setIdentityM(_mvpSurface, 0);
        Matrix.scaleM(_mvpSurface, 0, 1.0f / scale[0], -1.0f / scale[1], 1);
    }

    /**
     * rotateM post-multiplies, so vertices are rotated by the negative camera orientation first
     * and then scaled. x is flipped unless the data is mirrored, and y is always flipped; an
     * orientation of 90 rotates by -90 degrees about z.
     */
    private void glUpdateMatrixTexture() {
        Matrix.setIdentityM(_mvpTexture, 0);
        Matrix.scaleM(_mvpTexture, 0, (_isDataAndTexMirroredY ? 1 : -1), -1, 1);
        Matrix.rotateM(_mvpTexture, 0, -_camera.getOrientation(), 0, 0, 1);
    }

    /**
     * After destroy, _glThread is null until create runs again, so calls made in that window throw
     * NullPointerException.
     */
    public void runOnRenderThread(Runnable r) {
        _glThread.runOnRenderThread(r);
    }

    /**
     * Runs on the render thread. The effects engine gets this object and the method name
     * loadImage, which matches the public loadImage below.
     */
    private void initEffects(int w, int h)
    {
        if(mEffectHandle == -1) {
            mEffectHandle = EffectsNative.init(this, "loadImage", w, h, null);

            // Output is sized to the same w and h the handle was created with.
            EffectsNative.setOutput(mEffectHandle, w, h, -1);

            String handpath = _contextAPP.getExternalFilesDir(null).getAbsolutePath() + File.separator + "handdetect";

            // Both detectors read their models from the handdetect directory the constructor
            // copied into.
            EffectsNative.initDetector(mEffectHandle, handpath, EffectsNative.IKCV_INFER_MASK_FACEALIMENT, null);
            EffectsNative.initDetector(mEffectHandle, handpath, EffectsNative.IKCV_INFER_MASK_GUESTURE, null);

            // special effect response callback
            EffectsNative.addListener(mEffectHandle, new IKCVEffectsListener() {

                @Override
                public void onTriggered(String info) {

                    // Without a listener the trigger is ignored, and the gesture types are not
                    // registered again.
                    if (_guestureTypeListener == null) {
                        return;
                    }
                    try {
                        // Reads trigger.hands[0].type. For example,
                        // {"trigger":{"hands":[{"type":"3"}]}} reports 3. Malformed JSON is only
                        // printed, while a non-numeric type throws NumberFormatException, which is
                        // not caught here.
                        JSONObject jsonObject = new JSONObject(info);
                        jsonObject = jsonObject.getJSONObject("trigger");
                        JSONArray jsonArray = jsonObject.getJSONArray("hands");
                        jsonObject = jsonArray.getJSONObject(0);
                        String type = jsonObject.getString("type");
                        // 给appclient回调
                        _guestureTypeListener.onGuestureType(Integer.parseInt(type));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // 重新注册手势触发类型
                    EffectsNative.applyEffectParam(mEffectHandle, 5007, true, mGuestureTypeJson, 0);

                }

                @Override
                public void onEffectPlayEnd(String effect_info) {

                    Log.e(TAG, "onTriggered: " + effect_info);

                }

                @Override
                public void onGamePlay(String game_info) {

                    Log.e(TAG, "onTriggered: " + game_info);
                }

                @Override
                public void onInfoReport(String info) {
                    Log.e(TAG, "onTriggered: " + info);
                }
            }, 0);
            // 滤镜
            setFilter("viva_filter.bundle");
        }

    }

    /**
     * Picks the parameter by version: 4006 with path and white_intensity, or 4003 with resource
     * and temp paths plus beauty_white. mEffectHandle is read when the runnable runs, not when
     * this is called.
     */
    public void beautyWhite(final float level, final boolean new_version, final boolean enable){

        this.runOnRenderThread(new Runnable() {
            public void run() {
                String handpath = _contextAPP.getExternalFilesDir(null).getAbsolutePath() + File.separator + "handdetect";
                JSONObject whitejsonObj = new JSONObject();
                try {
                    if(new_version)
                    {
                        whitejsonObj.put("path", handpath);
                        whitejsonObj.put("white_intensity", level);
                        String jsonstr = whitejsonObj.toString();
                        EffectsNative.applyEffectParam(mEffectHandle, 4006, enable, jsonstr, 0);
                    }
                    else {
                        whitejsonObj.put("resource_path", handpath);
                        whitejsonObj.put("temp_path", handpath);
                        whitejsonObj.put("beauty_white", level);

                        String jsonstr = whitejsonObj.toString();
                        EffectsNative.applyEffectParam(mEffectHandle, 4003, enable, jsonstr, 0);
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same pattern as beautyWhite: 4005 with smooth_intensity for the new version, or 4003 with
     * beauty_smooth.
     */
    public void smooth(final float level, final boolean new_version, final boolean enable){

        this.runOnRenderThread(new Runnable() {
            public void run() {
                String handpath = _contextAPP.getExternalFilesDir(null).getAbsolutePath() + File.separator + "handdetect";
                File filetst = new File(handpath);
                Log.d(TAG, "smooth:" + handpath + " exists:" + filetst.exists());
                JSONObject smoothjsonObj = new JSONObject();
                try {
                    if(new_version) {
                        smoothjsonObj.put("path", handpath);
                        smoothjsonObj.put("smooth_intensity", level);

                        String jsonstr = smoothjsonObj.toString();
                        EffectsNative.applyEffectParam(mEffectHandle, 4005, enable, jsonstr, 0);
                    }
                    else {
                        smoothjsonObj.put("resource_path", handpath);
                        smoothjsonObj.put("temp_path", handpath);
                        smoothjsonObj.put("beauty_smooth", level);

                        String jsonstr = smoothjsonObj.toString();
                        EffectsNative.applyEffectParam(mEffectHandle, 4003, enable, jsonstr, 0);
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The new version sends the reshape zip path under one of the reshape_new keys with parameter
     * 4010. The legacy version sends the directory paths under one of the reshape keys with 4003;
     * for example, index 1 maps to eye or to reshape_eyeenlarge.
     */
    public void reshape(final float level,  final int index, final boolean new_version, final boolean enable){

        this.runOnRenderThread(new Runnable() {
            public void run() {
                String handpath = _contextAPP.getExternalFilesDir(null).getAbsolutePath() + File.separator + "handdetect";
                JSONObject reshapejsonObj = new JSONObject();
                try {
                    if(new_version) {
                        reshapejsonObj.put("path", handpath + File.separator + "face_reshape_zip.zip");
                        reshapejsonObj.put(reshape_new[index], level);

                        String jsonstr = reshapejsonObj.toString();
                        EffectsNative.applyEffectParam(mEffectHandle, 4010, enable, jsonstr, 0);
                    }
                    else {
                        reshapejsonObj.put("resource_path", handpath);
                        reshapejsonObj.put("temp_path", handpath);
                        reshapejsonObj.put(reshape[index], level);

                        String jsonstr = reshapejsonObj.toString();
                        EffectsNative.applyEffectParam(mEffectHandle, 4003, enable, jsonstr, 0);
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends two parameters with the same show flag: 1007 with the resource paths, and 5007 with
     * the gesture type list.
     */
    public void showGuesture(final boolean show){

        this.runOnRenderThread(new Runnable() {
            public void run() {
                String handpath = _contextAPP.getExternalFilesDir(null).getAbsolutePath() + File.separator + "handdetect";
                JSONObject grotatejsonObj = new JSONObject();
                try {
                    grotatejsonObj.put("resource_path", handpath);
                    grotatejsonObj.put("temp_path", handpath);

                    String jsonstr = grotatejsonObj.toString();

                    EffectsNative.applyEffectParam(mEffectHandle, 1007, show, jsonstr, 0);
                    EffectsNative.applyEffectParam(mEffectHandle, 5007, show, mGuestureTypeJson, 0);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends parameter 1006 with the resource paths, enabled or disabled by show.
     */
    public void showAliment(final boolean show){

        this.runOnRenderThread(new Runnable() {
            public void run() {
                String handpath = _contextAPP.getExternalFilesDir(null).getAbsolutePath() + File.separator + "handdetect";
                JSONObject alignmentjsonObj = new JSONObject();
                try {
                    alignmentjsonObj.put("resource_path", handpath);
                    alignmentjsonObj.put("temp_path", handpath);

                    String jsonstr = alignmentjsonObj.toString();
                    EffectsNative.applyEffectParam(mEffectHandle, 1006, show, jsonstr, 0);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A filename such as "a.bundle" becomes handdetect/a.bundle and enables parameter 5003.
     */
    public void specialEffect(final String filename){

        this.runOnRenderThread(new Runnable() {
            public void run() {
                String handpath = _contextAPP.getExternalFilesDir(null).getAbsolutePath() + File.separator + "handdetect";
                JSONObject special_effectjsonObj = new JSONObject();
                try {
                    if(filename != null) {
                        handpath = handpath + File.separator + filename;
                    }
                    // A null filename sends the effect disabled, with an empty path. Any other
                    // filename is sent resolved inside the handdetect directory.
                    special_effectjsonObj.put("path", filename != null ? handpath: "");

                    String jsonstr = special_effectjsonObj.toString();
                    EffectsNative.applyEffectParam(mEffectHandle, 5003, filename != null, jsonstr, 0);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * filter_path is the filename resolved inside handdetect, and parameter 4003 is sent enabled.
     */
    public void setFilter(final String filename){

        this.runOnRenderThread(new Runnable() {
            public void run() {
                String handpath = _contextAPP.getExternalFilesDir(null).getAbsolutePath() + File.separator + "handdetect";
                JSONObject filtrjsonObj = new JSONObject();
                try {
                    filtrjsonObj.put("resource_path", handpath);
                    filtrjsonObj.put("temp_path", handpath);
                    filtrjsonObj.put("filter_path", handpath + File.separator + filename);

                    String jsonstr = filtrjsonObj.toString();
                    EffectsNative.applyEffectParam(mEffectHandle, 4003, true, jsonstr, 0);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public int processFrame(int textureId, byte[] data, int width, int height) {

        if (data != null) {
            GLES20.glViewport(0, 0, width, height);

            if (mEffectHandle != -1) {
                EffectsNative.uninit(mEffectHandle);
                mEffectHandle = -1;
            }
            initEffects(width, height);

            String handpath = _contextAPP.getExternalFilesDir(null).getAbsolutePath() + File.separator + "handdetect";

            JSONObject smoothjsonObj = new JSONObject();
            try {

                smoothjsonObj.put("resource_path", handpath);
                smoothjsonObj.put("temp_path", handpath);
                smoothjsonObj.put("beauty_smooth", 1.0);

                String jsonstr = smoothjsonObj.toString();
                EffectsNative.applyEffectParam(mEffectHandle, 4003, true, jsonstr, 0);
            } catch (JSONException e) {

                e.printStackTrace();
            }

            EffectsNative.detect(mEffectHandle, data, width, height, 0, 0, 0, false,System.currentTimeMillis());


            textureId = EffectsNative.process(mEffectHandle, textureId, rotateMat, System.currentTimeMillis());

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            if (_textureWindow != null) {
                _textureWindow.makeCurrent();
            }
            IKGLTools.glCheckError("GL Thread glRender3333333");
            GLES20.glViewport(0, 0, _surfaceWidth, _surfaceHeight);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            this.glUpdateMatrixSurface(width,height);
            _program.drawPicture(GLES20.GL_TEXTURE_2D, textureId, _mvpSurface);

            _textureWindow.swapBuffers();

            if (_handlerOutput != null) {
                _handlerOutput.processTexture(_glThread.getEgl(), textureId, _orientationPhone);
                IKGLTools.glCheckError("GL Thread glRender delegate processOutput texture");
            } else {
                IKGLTools.glCheckError("GL Thread glRender");
            }

        }

        return textureId;
    }

    /**
     * Releases the camera and clears the created flag without queuing glUninit or stopping the
     * render thread, which only destroy does.
     */
    public void release() {
        if (_camera != null) {
            _camera.release();
        }
        _isCreated = false;
    }

    /**
     * On the render thread, the old handler's GL resources are destroyed before the new one
     * creates its own at the current texture size; a null proxy throws there.
     */
    public void setInputTextureProcessor(final IKCVTextureProcessHandler proxy) {
        this.runOnRenderThread(new Runnable() {
            public void run() {
                if (_handlerInput != null) {
                    _handlerInput.destroyGLResource();
                }
                _handlerInput = proxy;
                _handlerInput.createGLResource(_texWidth, _texHeight);
            }
        });

    }

    /**
     * Same swap as the input processor; this handler receives each processed texture together with
     * the phone orientation.
     */
    public void setOutputTextureProxy(final IKCVTextureOutputHandler proxy) {
        this.runOnRenderThread(new Runnable() {
            public void run() {
                if (_handlerOutput != null) {
                    _handlerOutput.destroyGLResource();
                }
                _handlerOutput = proxy;
                _handlerOutput.createGLResource(_texWidth, _texHeight);
            }
        });

    }

    /**
     * Switching away from SRC_TYPE_CAMERA makes drawFrame drop frames until the type is set back.
     */
    public void switchSourceType(int srcType) {
        this._srouceType = srcType;
        if (SRC_TYPE_IMAGE == srcType) {
            this.drawPicture();
        }
    }

    public void drawPicture() {
        if (-1 == mEffectHandle) {
            return;
        }
        if (SRC_TYPE_IMAGE != _srouceType) {
            return;
        }
        this.runOnRenderThread(new Runnable() {
            public void run() {
                // do nothing
            }
        });
    }

    /**
     * Created in glInit and released in glUninit.
     */
    public CameraShader cameraShader;


    /**
     * Runs on the render thread. The picture path draws the frame from its YUV bytes through
     * ShaderMagic, while preview draws the SurfaceTexture's OES image; both draw into
     * _framebuffer, then the native engine processes that framebuffer's texture.
     */
    private void drawFrameInternal(final byte[] data, final int width, final int height, int orientation, boolean isMirroredY, boolean isCallback) {
        // 相机方向和镜像状态改变
        if (isMirroredY != _isDataAndTexMirroredY || orientation != _orientationCamera) {
            _orientationCamera    = orientation;
            _isDataAndTexMirroredY = isMirroredY;

            this.glUpdateMatrixTexture();
        }

        try {
            // A failed latch is only logged, and the frame still goes on using the previous image.
            _surfaceTexture.updateTexImage();

        } catch (RuntimeException e) {
            Log.e(TAG, "GL Thread glRender updateTexImage exception:" + e.toString());
        }
        IKGLTools.glCheckError("GL Thread glRender111111");

        if (mPictureCallback != null && isCallback) {
            if (mShaderMagic == null) {
                mShaderMagic = new ShaderMagic();
                isNV21 = _camera.isNV21();
                // The converter is sized to the first picture frame and reused until destroy
                // clears it.
                mShaderMagic.initRender(isNV21, width, height, width, height);
            }
            int textureId = mShaderMagic.loadYUVData(isNV21, ByteBuffer.wrap(data), null);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _framebuffer);
            GLES20.glViewport(0, 0, _texWidth, _texHeight);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            _program.drawPicture(GLES20.GL_TEXTURE_2D, textureId, _mvpTexture);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _framebuffer);
            GLES20.glViewport(0, 0, _texWidth, _texHeight);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            _programEXT.drawPicture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _texEXTDisplayID, _mvpTexture);
        }

        if (data != null) {
            boolean isFront = _camera.getCameraPosition() == IKCVCamera.Config.POSITION_FRONT;
            // For example, a back camera with orientation 90 and phone orientation 1 gives (360 -
            // 90 + 270) % 360 = 180, so detection is told CLOCK_ROTATE_180, while the display
            // rotation is 90.
            int cameraRota = (360 - _camera.getOrientation() + getDeviceRotation(_orientationPhone, isFront)) % 360;
            int displayRota = _camera.getOrientation() % 360;
            EffectsNative.detect(mEffectHandle, data, width, height, 0, getDetectRotation(cameraRota).ordinal(),
                    getDetectRotation(displayRota).ordinal(), _isDataAndTexMirroredY, System.currentTimeMillis());
        }

        // Always processes _texInternalID, since both branches above drew into its framebuffer.
        int textureID = EffectsNative.process(mEffectHandle, _texInternalID, rotateMat, System.currentTimeMillis());

        IKGLTools.glCheckError("GL Thread glRender222222");

        if (mPictureCallback != null && isCallback) {
            // Passes height as the width and width as the height, the same swap onObservedCamera
            // makes for the texture size.
            generatePicture(textureID, height, width);
        } else {
            //绘制到屏幕上
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (_textureWindow != null) {
                _textureWindow.makeCurrent();
            }
            IKGLTools.glCheckError("GL Thread glRender3333333");
            GLES20.glViewport(0, 0, _surfaceWidth, _surfaceHeight);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            _program.drawPicture(GLES20.GL_TEXTURE_2D, textureID, _mvpSurface);

            _textureWindow.swapBuffers();

        }

        // 交给appclient设置的输出处理
        if (_handlerOutput != null) {
            _handlerOutput.processTexture(_glThread.getEgl(), textureID, _orientationPhone);
            IKGLTools.glCheckError("GL Thread glRender delegate processOutput texture");
        } else {
            IKGLTools.glCheckError("GL Thread glRender");
        }
    }

    /**
     * Reads the texture back as 4 bytes per pixel, so 720 by 1280 needs 3,686,400 bytes, then
     * crops and saves it as a PNG named by the time to the second under the external cache's viva
     * folder. Two captures in the same second get the same name. The path reaches the callback
     * only when saving returns a file.
     */
    public void generatePicture(int textureId, int width, int height) {

        Log.d(TAG, "generatePicture");


        ByteBuffer pixBuffer = ByteBuffer.allocate(width * height * 4);
        pixBuffer.clear();
        cameraShader.renderForSave(textureId, width, height, pixBuffer);


        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        bmp.copyPixelsFromBuffer(pixBuffer);

        bmp = cropBitmap(bmp, width, height);

        // The locale only affects formatting; the pattern yields digits only.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINESE);
        String formatDate = format.format(new Date());

        String pathDir = _contextAPP.getExternalCacheDir().getAbsolutePath() + "/viva/";

        String filePath = pathDir + formatDate + ".png";

        File bitmapFile = Util.saveBitmapToSD(bmp, filePath);

        if (bitmapFile != null) {
            // 获取bitmap地址

            mHandler.sendMessage(mHandler.obtainMessage(MSG_TAKE_PICTURE_COMPLETE, bitmapFile.getPath()));

        }

    }

    public final int MSG_TAKE_PICTURE_COMPLETE = 1;
    /**
     * Handler(Callback) binds to the Looper of the thread that builds this object, so picture
     * callbacks and the flash restore run on that thread.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TAKE_PICTURE_COMPLETE://拍照返回path
                    Object obj = msg.obj;
                    // Messages without a String path, or arriving when no picture callback is set,
                    // are consumed without a callback.
                    if (null != obj && obj instanceof String && null != mPictureCallback) {
                        String localPath = (String) obj;
                        Log.i(TAG, "localPath:" + localPath);
                        mPictureCallback.onPictureTaken(localPath);
                    }
                    return true;
            }

            return false;
        }
    });

    /**
     * Cuts a centered region with the window's aspect ratio. For a 1080 by 1920 bitmap and a 1200
     * by 1800 window, the scale is min(0.9, 1.067) = 0.9, giving 1080 by 1620 at x 0 and y 150.
     * The bitmap is returned unchanged when sizes match or when the window is larger in both
     * directions.
     */
    private Bitmap cropBitmap(Bitmap bmp, int surfaceWidth, int surfaceHeight) {
        int newWidth = surfaceWidth;
        int newHeight = surfaceHeight;

        if (_surfaceWidth == newWidth && _surfaceHeight == newHeight) {
            return bmp;
        }

        if (_surfaceHeight > newHeight && _surfaceWidth > newWidth) {
            Log.e(TAG, "picHeight and picWidth can not bigger than old");
            return bmp;
        }

        double widthScale = (double) newWidth / (double) _surfaceWidth;
        double heightScale = (double) newHeight / (double) _surfaceHeight;
        double scale = Math.min(widthScale, heightScale);

        int scaledWidth = (int) Math.ceil(_surfaceWidth * scale);
        int scaledHeight = (int) Math.ceil(_surfaceHeight * scale);

        int x = (newWidth - scaledWidth) / 2;
        int y = (newHeight - scaledHeight) / 2;
        return Bitmap.createBitmap(bmp, x, y, scaledWidth, scaledHeight);
    }


    /**
     * Frames are dropped until the native handle exists and while the source is not the camera.
     * Camera orientation and mirroring are read when the runnable runs, not when the frame
     * arrives.
     */
    public void drawFrame(final byte[] data, final int width, final int height, final boolean isCallback) {
        if (-1 == mEffectHandle) {
            return;
        }
        if (SRC_TYPE_CAMERA != _srouceType) {
            return;
        }

        this.runOnRenderThread(new Runnable() {
            public void run() {
                IKCVEffectsRender.this.drawFrameInternal(
                        data,
                        width,
                        height,
                        _camera.getOrientation(),
                        _camera.isMirrored(),
                        isCallback);
            }
        });

    }

    /**
     * Any angle other than 0, 90, 180 or 270 falls back to CLOCK_ROTATE_0; for example, 45 gives
     * 0.
     */
    private EffectsNative.frameRotate getDetectRotation(int rotation) {
        switch (rotation) {
            case 90:
                return EffectsNative.frameRotate.CLOCK_ROTATE_90;
            case 270:
                return EffectsNative.frameRotate.CLOCK_ROTATE_270;
            case 180:
                return EffectsNative.frameRotate.CLOCK_ROTATE_180;
            case 0:
                return EffectsNative.frameRotate.CLOCK_ROTATE_0;
        }
        return EffectsNative.frameRotate.CLOCK_ROTATE_0;
    }

    /**
     * Turns the sensor's 0 to 3 code into degrees; cases 1 and 2 swap between 90 and 270 for front
     * and back cameras. 0, -1 and any other code give 0.
     */
    private int getDeviceRotation(int orientationPhone, boolean isFront) {
        switch (orientationPhone) {
            case 0:
                break;
            case 1:
                return (isFront ? 90 : 270);
            case 2:
                return (isFront ? 270 : 90);
            case 3:
                return 180;
        }
        return 0;
    }

    @Override
    public void setFramePerSecond(int fps) {
        //do nothing
    }

    @Override
    public int getFramePerSecond() {
        //do nothing
        return 0;
    }

    @Override
    public void onObservedCamera(int type) {
        // CAMERA_START: 相机开始运行, CAMERA_STOP: 相机停止运行
        if (CAMERA_START == type) {

            // Starts arriving after destroy are ignored, so the sensor is not restarted.
            if (!_isCreated) {
                return;
            }

            Point size = _camera.getSampleBufferSize();

            _sensor.start();

            // The buffer size is swapped, so a 1280 by 720 buffer gives a 720 wide by 1280 high
            // texture.
            _texWidth  = size.y;
            _texHeight = size.x;

            this.glUpdateMatrixSurface(_texWidth, _texHeight);

        } else if (CAMERA_STOP == type) {
            _sensor.stop();
        }
    }

    @Override
    public void onOrientationChange(int orientation) {
        synchronized (this) {
            // -1 reports are skipped, leaving the last known orientation in place.
            if (orientation == -1) {
                return;
            }
            // 手机方向
            _orientationPhone  = orientation % 360;
        }
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        // Null before glInit has run and after glUninit.
        return _surfaceTexture;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable width=" + width + "height=" + height);
        this.create(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        destroy();
        // Returning true lets the TextureView release its SurfaceTexture itself once destroy has
        // run.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged width=" + width + "height=" + height);
        this.surfaceTextureSizeChanged(width, height);
    }

    /**
     * The size is compared on the calling thread but stored on the render thread, so a change is
     * applied in order with frames being drawn.
     */
    public void surfaceTextureSizeChanged(final int width, final int height) {

        // 界面大小改变
        if (_surfaceWidth != width || _surfaceHeight != height) {
            this.runOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    _surfaceWidth = width;
                    _surfaceHeight = height;

                    glUpdateMatrixSurface(_texWidth, _texHeight);
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onTakePicture(byte[] data, int width, int height) {
        // Each frame gets its own copy, because the render thread may still be reading the one
        // before it.
        _data = new byte[data.length];

        try {
            System.arraycopy(data, 0, _data, 0, data.length);

        } catch (Exception e) {
            Log.e(TAG, "Error: copy data onPreviewFrame! " + e.toString());
        }

        this.drawFrame(_data, width, height, true);
    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {

        _data = new byte[data.length];

        try {
            System.arraycopy(data, 0, _data, 0, data.length);

        } catch (Exception e) {
            Log.e(TAG, "Error: copy data onPreviewFrame! " + e.toString());
        }

        this.drawFrame(_data, width, height, false);
    }

    /**
     * The front flash is shown before the camera captures, so the white screen lights the shot.
     */
    public void takePicture() {
        if (_camera != null) {
            openFrontFlash();
            _camera.takePicture();
        }
    }

    /**
     * When set, frames from onTakePicture take the picture path in drawFrameInternal.
     */
    public PictureCallback mPictureCallback;

    public void setTakePictureCallback(PictureCallback callback) {
        mPictureCallback = callback;
    }

    public void setGuestureListener(IKCVGuestureListener listener) {
        _guestureTypeListener = listener;
    }

    public static final int SRC_TYPE_CAMERA = 0;
    public static final int SRC_TYPE_IMAGE = 1;
    public static final int SRC_TYPE_VIDEO = 2;

    /**
     * Runs on the thread the effects engine calls it from, with that thread's GL context. The
     * image is uploaded on texture unit 1, and unit 0 is made active again afterwards for the
     * draws that follow. An undecodable file leaves the texture unchanged; an unreadable one is
     * only logged.
     */
    public void loadImage(String path, int textureId, boolean hasTransparent) {
        Bitmap bitmap = null;
        try (InputStream is = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(is);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            if (bitmap != null) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "loadImage faild: " + path);
        }
    }

    /**
     * Set only by the one-argument constructor; the gesture calls send it as the 5007 parameter.
     */
    public String mGuestureTypeJson;


}
