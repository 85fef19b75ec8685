// Stand-in for the GPU image renderer: the served one needs a GPU and its own native library.
// Filters run on the CPU over the pixels.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

public class GPUImage {
    private Bitmap image;
    private GPUImageTwoInputFilter filter;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageTwoInputFilter filter) {
        this.filter = filter;
    }

    /** A new bitmap: the image with the filter applied, or a copy of it without one. */
    public Bitmap getBitmapWithFilterApplied() {
        return filter == null ? image.copy(Bitmap.Config.ARGB_8888, true) : filter.apply(image);
    }

    /** Told when a saved picture is ready. */
    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }
}
