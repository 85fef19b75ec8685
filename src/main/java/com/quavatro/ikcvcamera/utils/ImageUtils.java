/*
 * Converts an ARGB bitmap into an NV21 byte array in one pass, using fixed-point integer
 * coefficients.
 */
package com.quavatro.ikcvcamera.utils;

import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * The bitmap's pixels as NV21, w*h*3/2 bytes: the Y plane, then V,U for each 2x2 block
     * (BT.601, full range, as camera frames are).
     */
    public static byte[] bitmapToNv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // The weights sum to 256, and +128 rounds before the shift by 8. White gives
                // (65280+128)>>8 = 255.
                nv21[y * width + x] = (byte) clamp((77 * r + 150 * g + 29 * b + 128) >> 8);
                // Chroma comes from the top-left pixel of each 2x2 block, not an average. For odd
                // sizes there are more even positions than room left; for 3x3, four pairs but 4
                // bytes, so the check stops at the array's end.
                if (y % 2 == 0 && x % 2 == 0 && uvIndex + 1 < nv21.length) {
                    // V is written before U, as NV21 orders them. Each row of coefficients sums to
                    // 0, so any grey gives 128.
                    nv21[uvIndex++] = (byte) clamp(((128 * r - 107 * g - 21 * b + 128) >> 8) + 128);
                    nv21[uvIndex++] = (byte) clamp(((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
