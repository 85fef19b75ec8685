package com.quavatro.ikcvcamera;

/**
 * An app client's texture processor; its methods run on the render thread.
 */
public interface IKCVTextureProcessHandler {

    void createGLResource(int width, int height);

    void destroyGLResource();
}
