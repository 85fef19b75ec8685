package com.quavatro.ikcvcamera;

import android.opengl.EGLContext;

/**
 * An app client's output: gets each rendered texture on the render thread, with the render
 * thread's EGL context and the phone orientation.
 */
public interface IKCVTextureOutputHandler extends IKCVTextureProcessHandler {

    void processTexture(EGLContext egl, int textureId, int orientation);
}
