package com.quavatro.ikcvcamera.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IKCVAssetsHelper {

    public static final String TAG = "IKCVAssetsHelper";

    /**
     * Copies each named asset into dir, creating it. A name the assets lack, or one that fails to
     * copy, is logged and skipped.
     */
    public static void copyResources(Context context, String[] names, String dir) {
        new File(dir).mkdirs();
        for (String name : names) {
            try (InputStream in = context.getAssets().open(name);
                 OutputStream out = new FileOutputStream(new File(dir, name))) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                Log.e(TAG, "copyResources skipped " + name + ": " + e);
            }
        }
    }
}
