/*
 * Wraps an EGL window surface made from a given display, config and context. makeCurrent binds the
 * context to this surface for both drawing and reading, and must come before GL calls and
 * swapBuffers on the drawing thread. swapBuffers posts the frame to the Surface. EGL failures are
 * only logged.
 */
package com.quavatro.ikcvcamera.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface of the render thread's context, drawing into a Surface.
 */
public class WindowSurface {

    private final EGLDisplay _display;
    private final EGLContext _context;
    private final EGLSurface _surface;

    WindowSurface(EGLDisplay display, EGLConfig config, EGLContext context, Surface window) {
        _display = display;
        _context = context;
        // An attribute list holding only EGL_NONE asks for the default window attributes.
        _surface = EGL14.eglCreateWindowSurface(display, config, window, new int[]{EGL14.EGL_NONE}, 0);
        IKGLTools.eglCheckError("eglCreateWindowSurface");
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(_display, _surface, _surface, _context)) {
            IKGLTools.eglCheckError("eglMakeCurrent");
        }
    }

    public void swapBuffers() {
        if (!EGL14.eglSwapBuffers(_display, _surface)) {
            IKGLTools.eglCheckError("eglSwapBuffers");
        }
    }
}
