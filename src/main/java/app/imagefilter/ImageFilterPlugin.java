/*
 * Exposes the blend filter to Flutter over a method channel. A "filter" call with a "path"
 * argument runs BlendFilter.applyBlendFilter on that image and replies with the saved file path,
 * or with an empty string when loading or saving fails.
 */
package app.imagefilter;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ImageFilterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private MethodChannel channel;

    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The application context is kept rather than an activity, so it outlives any screen;
        // BlendFilter uses it for assets and the cache dir.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "inke_image_filter");
        channel.setMethodCallHandler(this);
        Log.d("InkeImageFilter", "onAttachedToEngine");
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d("InkeImageFilter", "onMethodCall:" + call.method);
        if (call.method.equals("filter")) {
            String path = call.argument("path");
            Log.d("InkeImageFilter", "filter:" + path);
            BlendFilter.applyBlendFilter(context, path, new BlendFilter.ResultCallback() {
                @Override
                public void onResult(String path) {
                    Log.d("InkeImageFilter", "blendFilter:" + path);
                    // The reply is sent from the callback, which BlendFilter runs on the calling
                    // thread after the save and scan finish.
                    result.success(path);
                }
            });
        }
    }
}
