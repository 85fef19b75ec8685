/*
 * Connects the Flutter side to native status bar controls over a method channel named by
 * CHANNEL_NAME. The channel is created and given this handler when the plugin attaches to an
 * engine, and the handler is cleared on detach. Each incoming method name is passed to the
 * matching StatusBarUtils call with the stored context, and that call's int (1 applied, 0 not) is
 * sent back as the result; a name matching no branch gets no result call.
 */
package app.statusbar;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Status bar API
 */
public class StatusBarPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public static String CHANNEL_NAME = "inke_status_bar";

    public MethodChannel channel;
    public Context context;

    /**
     * The context needs to be an Activity for any StatusBarUtils call to act; any other context
     * makes them return 0.
     */
    public StatusBarPlugin(Context context) {
        this.context = context;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Relies on onAttachedToEngine having set channel first, otherwise this dereferences null.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("hide_status_bar")) {
            result.success(StatusBarUtils.hideStatusBar(context));

        } else if (call.method.equals("show_status_bar")) {
            result.success(StatusBarUtils.showStatusBar(context));

        } else if (call.method.equals("fullscreen")) {
            result.success(StatusBarUtils.enableFullscreen(context));

        } else if (call.method.equals("status_bar_dark_font")) {
            result.success(StatusBarUtils.setDarkStatusBarFont(context));

        } else if (call.method.equals("status_bar_light_font")) {
            result.success(StatusBarUtils.setLightStatusBarFont(context));
        }
    }
}
