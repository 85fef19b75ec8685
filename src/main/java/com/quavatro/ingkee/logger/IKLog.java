package com.quavatro.ingkee.logger;

import android.util.Log;

/**
 * The app's logger; every line goes to android.util.Log under the given tag.
 */
public class IKLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
