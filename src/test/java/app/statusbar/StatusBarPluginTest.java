/*
 * Sends each status bar method name through the test host and checks the activity window after
 * each call. The order matters, because later checks expect flags left by earlier calls. Each call
 * is answered 1 when the plugin holds an activity and 0 when it only has the application context.
 */
package app.statusbar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class StatusBarPluginTest {
    /**
     * These are the layout flags that hide_status_bar adds to the decor view's system UI
     * visibility. The later calls keep them.
     */
    private static final int LAYOUT = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    private static final String[] METHODS = {"status_bar_dark_font", "hide_status_bar", "show_status_bar", "status_bar_light_font", "fullscreen"};

    @Test
    public void eachMethodChangesTheActivityWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Window window = activity.getWindow();
        Host host = new Host(new StatusBarPlugin(activity));

        // This must run first, because the hide_status_bar check expects the light status bar bit
        // set here to survive.
        host.send("inke_status_bar", METHODS[0], null);
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility());
        host.send("inke_status_bar", METHODS[1], null);
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);
        // the light status bar bit set before is kept
        assertEquals(LAYOUT | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility());
        host.send("inke_status_bar", METHODS[2], null);
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // status_bar_light_font clears only the light status bar bit and leaves the layout flags
        // in place.
        host.send("inke_status_bar", METHODS[3], null);
        assertEquals(LAYOUT, window.getDecorView().getSystemUiVisibility());
        // fullscreen leaves the system UI visibility at LAYOUT alone, the same as after the
        // previous call.
        host.send("inke_status_bar", METHODS[4], null);
        assertEquals(LAYOUT, window.getDecorView().getSystemUiVisibility());
        assertEquals(List.of(1, 1, 1, 1, 1), host.received);
    }

    @Test
    public void everyMethodRepliesZeroWithoutAnActivity() {
        // The application context is not an Activity, so the plugin has no window to change and
        // replies 0 to every method.
        Host host = new Host(new StatusBarPlugin(RuntimeEnvironment.getApplication()));
        for (String method : METHODS) {
            host.send("inke_status_bar", method, null);
        }
        assertEquals(List.of(0, 0, 0, 0, 0), host.received);
    }
}
