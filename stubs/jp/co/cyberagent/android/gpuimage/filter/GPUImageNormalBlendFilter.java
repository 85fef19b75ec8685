// Stand-in for the GPU image renderer's normal blend filter: the served one needs a GPU. The second
// image, scaled to the first's size, is drawn over the first, its alpha deciding how much shows.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GPUImageNormalBlendFilter extends GPUImageTwoInputFilter {

    @Override
    public Bitmap apply(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int sw = second.getWidth();
        int sh = second.getHeight();
        int[] base = new int[w * h];
        int[] over = new int[sw * sh];
        image.getPixels(base, 0, w, 0, 0, w, h);
        second.getPixels(over, 0, sw, 0, 0, sw, sh);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int top = over[(y * sh / h) * sw + x * sw / w];
                int bottom = base[y * w + x];
                int alpha = Color.alpha(top);
                base[y * w + x] = Color.argb(Color.alpha(bottom),
                        mix(Color.red(top), Color.red(bottom), alpha),
                        mix(Color.green(top), Color.green(bottom), alpha),
                        mix(Color.blue(top), Color.blue(bottom), alpha));
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(base, 0, w, 0, 0, w, h);
        return result;
    }

    private static int mix(int top, int bottom, int alpha) {
        return (top * alpha + bottom * (255 - alpha)) / 255;
    }
}
