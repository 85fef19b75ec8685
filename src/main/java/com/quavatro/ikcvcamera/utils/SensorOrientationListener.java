package com.quavatro.ikcvcamera.utils;

public interface SensorOrientationListener {

    /**
     * @param orientation 0 upright, 1 right side up, 2 left side up, 3 upside down, -1 unknown
     */
    void onOrientationChange(int orientation);
}
