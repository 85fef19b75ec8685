// Stand-in for the GPU image renderer, under the short member names that the app was built with:
// the served renderer has other names and needs a GPU. Filters run on the CPU over the pixels.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import j.a.a.a.a.d.c;

public class GPUImage {
    private Bitmap image;
    private c filter;

    public GPUImage(Context context) {
    }

    /** Sets the image. */
    public void b(Bitmap bitmap) {
        image = bitmap;
    }

    /** Sets the filter. */
    public void a(c filter) {
        this.filter = filter;
    }

    /** A new bitmap: the image with the filter applied, or a copy of it without one. */
    public Bitmap a() {
        return filter == null ? image.copy(Bitmap.Config.ARGB_8888, true) : filter.apply(image);
    }

    /** Told when a saved picture is ready. */
    public interface b {
        void a(Uri uri);
    }
}
