/*
 * Holds the frame proxy and a sample size that starts at (0, 0).
 */
package com.quavatro.ikcvcamera.input;

import android.graphics.Point;

public class IKCVVideo
{
    public IKCVSourceInputProxy _delegate = null;
    public Point _size = new Point(0, 0);

    /**
     * Returns the same Point instance, so a caller's changes to it update _size.
     */
    public Point getSampleBufferSize() {
        return _size;
    }

    public void setDelegate(IKCVSourceInputProxy delegate) {
		_delegate = delegate;
	}

    public void createBuffer(int width, int height) {

    }

    public void destroyBuffer() {

    }

    public void startRunning() {

    }

    public void stopRunning() {

    }

    public void release() {

    }

}
