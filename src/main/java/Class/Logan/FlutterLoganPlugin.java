/*
 * Exposes Logan logging to Dart over the flutter_logan method channel, with one method for each
 * case. The channel is created on attach and its handler is cleared on detach. The instance keeps
 * the context it was built with, which fixes the log directory as logan_v1 under the app's files
 * directory. The upload case replies later from Logan's callback; every other case replies before
 * it returns.
 */
package Class.Logan;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dianping.logan.Logan;
import com.dianping.logan.LoganConfig;

import java.io.File;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Logan 日志的 Flutter 插件（通道 flutter_logan）：init、log、flush、upload
 */
public class FlutterLoganPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private final Context context;
    private MethodChannel channel;

    public FlutterLoganPlugin(Context context) {
        this.context = context;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_logan");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is removed. The channel object is replaced by the next attach.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        switch (call.method) {
            case "init":
                // Number is used because the standard codec turns a Dart int into an Integer or a
                // Long depending on its size. When the argument is absent, 10 * 1024 * 1024 =
                // 10485760 is used.
                Number maxFile = call.argument("maxFileLen");
                Logan.init(new LoganConfig.Builder().setPath(new File(context.getFilesDir(), "logan_v1").getPath())
                        .setMaxFile(maxFile == null ? 10 * 1024 * 1024 : maxFile.longValue()).build());
                result.success(true);
                break;
            case "log":
                Number type = call.argument("type");
                // A missing type is sent as 1.
                Logan.w((String) call.argument("log"), type == null ? 1 : type.intValue());
                result.success(null);
                break;
            case "flush":
                Logan.f();
                result.success(null);
                break;
            case "upload":
                // The last two arguments are always empty strings.
                Logan.s((String) call.argument("serverUrl"), (String) call.argument("date"), (String) call.argument("appId"),
                        (String) call.argument("unionId"), (String) call.argument("deviceId"), "", "",
                        (statusCode, data) -> result.success(statusCode == 200));
                break;
            default:
                result.notImplemented();
        }
    }
}
