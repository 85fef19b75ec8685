package com.quavatro.ingkee.log.upload.utils;

import android.content.Context;

public class IKStorageUtils {

    /**
     * The app's own files folder, where the log zip is made.
     */
    public static String getRootPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
