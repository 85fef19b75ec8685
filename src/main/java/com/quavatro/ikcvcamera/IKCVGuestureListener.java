package com.quavatro.ikcvcamera;

/**
 * Told the type of each hand gesture that the effects detect.
 */
public interface IKCVGuestureListener {

    void onGuestureType(int type);
}
