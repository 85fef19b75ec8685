// Stand-in for the GPU image renderer's two-input filter, under the short names that the app was
// built with: it takes a second image, which subclasses combine with the first.
package j.a.a.a.a.d;

import android.graphics.Bitmap;

public abstract class c {
    protected Bitmap second;

    /** Sets the second image. */
    public void a(Bitmap bitmap) {
        second = bitmap;
    }

    /** A new bitmap: the filter applied to image. */
    public abstract Bitmap apply(Bitmap image);
}
