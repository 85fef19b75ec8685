package com.quavatro.ikcvcamera.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The render thread: runs its tasks in order and owns the EGL context that its window surfaces
 * share. A task that throws is logged and the thread goes on.
 */
public class IKCVGLThread extends Thread {

    public static final String TAG = "IKCVGLThread";

    private static final Runnable HALT = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final LinkedBlockingQueue<Runnable> _tasks = new LinkedBlockingQueue<>();

    private EGLDisplay _eglDisplay;
    private EGLConfig _eglConfig;
    private EGLContext _eglContext;

    public IKCVGLThread() {
        super(TAG);
    }

    public void runOnRenderThread(Runnable task) {
        _tasks.add(task);
    }

    /**
     * Ends the thread once the tasks already queued have run.
     */
    public void halt() {
        _tasks.add(HALT);
    }

    @Override
    public void run() {
        while (true) {
            Runnable task;
            try {
                task = _tasks.take();
            } catch (InterruptedException e) {
                break;
            }
            if (task == HALT) {
                break;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "render task failed", e);
            }
        }
        if (_eglContext != null) {
            EGL14.eglMakeCurrent(_eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(_eglDisplay, _eglContext);
            EGL14.eglTerminate(_eglDisplay);
            _eglContext = null;
        }
    }

    /**
     * A window surface for the Surface, whose size it takes; the EGL context is made on first use.
     */
    public WindowSurface createSurfaceWindow(Surface surface, int width, int height) {
        if (_eglContext == null) {
            _eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (!EGL14.eglInitialize(_eglDisplay, version, 0, version, 1)) {
                IKGLTools.eglCheckError("eglInitialize");
            }
            int[] attributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(_eglDisplay, attributes, 0, configs, 0, 1, count, 0)) {
                IKGLTools.eglCheckError("eglChooseConfig");
            }
            _eglConfig = configs[0];
            _eglContext = EGL14.eglCreateContext(_eglDisplay, _eglConfig, EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            IKGLTools.eglCheckError("eglCreateContext");
        }
        Log.d(TAG, "createSurfaceWindow " + width + "x" + height);
        return new WindowSurface(_eglDisplay, _eglConfig, _eglContext, surface);
    }

    /**
     * The render thread's EGL context, null before the first window surface.
     */
    public EGLContext getEgl() {
        return _eglContext;
    }
}
