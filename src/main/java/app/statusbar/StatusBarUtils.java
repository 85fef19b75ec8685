/*
 * Changes status bar visibility, fullscreen layout and status bar icon colour on the window of an
 * Activity context. The flag methods read the decor view's current system UI flags, set or clear
 * specific bits, and write the whole set back, so earlier settings survive. Each int-returning
 * method returns 1 when it applied a change and 0 when the context is not an Activity or the API
 * level is too low.
 */
package app.statusbar;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class StatusBarUtils {

    /**
     * On API 28 and above, lets window content extend into the display cutout on the short edges;
     * does nothing for lower levels or a non-Activity context.
     */
    public static void enableCutoutMode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context instanceof Activity) {
            Activity activity = (Activity) context;
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    public static int enableFullscreen(Context context) {
        enableCutoutMode(context);
        // Keeps existing flags and adds layout-fullscreen and layout-stable, so content is laid
        // out behind the status bar with insets that do not change as it hides or shows.
        int flag = getSystemUiFlags(context) | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        return setSystemUiFlags(context, flag);
    }

    public static View getDecorView(Context context) {
        if (context instanceof Activity) {
            return ((Activity) context).getWindow().getDecorView();
        }
        // A null here makes getSystemUiFlags yield 0 and setSystemUiFlags return 0.
        return null;
    }

    public static int getSystemUiFlags(Context context) {
        View view = getDecorView(context);
        return view == null ? 0 : view.getSystemUiVisibility();
    }

    public static int hideStatusBar(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Both hide and show run enableFullscreen, so layout stays extended behind the status
            // bar either way; only FLAG_FULLSCREEN differs between them.
            enableFullscreen(context);
            return 1;
        }
        return 0;
    }

    public static int showStatusBar(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            enableFullscreen(context);
            return 1;
        }
        return 0;
    }

    public static int setDarkStatusBarFont(Context context) {
        int rc = 0;
        // The light status bar flag makes the icons dark; below API 23 nothing is changed and 0 is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 23
            // dark
            int flag = getSystemUiFlags(context) | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            rc = setSystemUiFlags(context, flag);
        }
        return rc;
    }

    public static int setLightStatusBarFont(Context context) {
        int rc = 0;
        // Clearing with & ~ drops only this bit, e.g. flags 0x2500 (light status bar 0x2000,
        // layout-fullscreen 0x400, layout-stable 0x100) become 0x500.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 23

            // light
            int flag = getSystemUiFlags(context) & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            rc = setSystemUiFlags(context, flag);
        }
        return rc;
    }

    public static int setSystemUiFlags(Context context, int flag) {
        View view = getDecorView(context);
        if (view == null)
            return 0;

        // Replaces the whole flag set, which is why callers pass the current flags with their bit
        // changed.
        view.setSystemUiVisibility(flag);
        return 1;
    }
}
