package com.quavatro.ikcvcamera.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

    /**
     * Writes the bitmap as a PNG at path, creating its folder; null when that fails.
     */
    public static File saveBitmapToSD(Bitmap bitmap, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return file;
            }
        } catch (IOException e) {
            Log.e("Util", "saveBitmapToSD failed: " + path, e);
        }
        return null;
    }
}
