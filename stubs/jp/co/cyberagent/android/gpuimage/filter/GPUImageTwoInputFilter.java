// Stand-in for the GPU image renderer's two-input filter: the served one needs a GPU. It takes a
// second image, which subclasses combine with the first.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

public abstract class GPUImageTwoInputFilter {
    protected Bitmap second;

    public void setBitmap(Bitmap bitmap) {
        second = bitmap;
    }

    /** A new bitmap: the filter applied to image. */
    public abstract Bitmap apply(Bitmap image);
}
