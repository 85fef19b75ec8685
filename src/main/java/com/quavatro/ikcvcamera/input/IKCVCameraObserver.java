/*
 * Receives camera status codes: started, stopped, or failed to open or configure.
 */
package com.quavatro.ikcvcamera.input;

public interface IKCVCameraObserver {
    int CAMERA_START = 0;
    int CAMERA_STOP = 1;
    int CAMERA_CREATE_FAILED = -1;

    void onObservedCamera(int status);
}
