/*
 * The owner side of the camera: it supplies the preview texture and frame rate, and receives
 * preview frames and still pictures with their sizes.
 */
package com.quavatro.ikcvcamera.input;

import android.graphics.SurfaceTexture;

public interface IKCVCameraProxy {

    int getFramePerSecond();

    SurfaceTexture getSurfaceTexture();

    void onPreviewFrame(byte[] data, int width, int height);

    void onTakePicture(byte[] data, int width, int height);

    void setFramePerSecond(int fps);
}
