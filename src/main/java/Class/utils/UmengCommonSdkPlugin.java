/*
 * Exposes Umeng analytics to Dart over a method channel. Flutter invokes a method by name, and
 * onMethodCall reads its arguments, forwards them to UMConfigure or MobclickAgent, and replies
 * true. The SDK context is a static field shared by all instances. setContext can preset it before
 * the engine attaches; otherwise the binding's application context fills it.
 */
package Class.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 友盟统计的 Flutter 插件（通道 umeng_common_sdk）：initCommon、onEvent、onPageStart、onPageEnd
 */
public class UmengCommonSdkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Static, so setContext works before any plugin instance exists, and a value set there is kept
     * over the binding's application context.
     */
    private static Context mContext;
    private MethodChannel channel;

    public static void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        if (mContext == null) {
            mContext = binding.getApplicationContext();
        }
        channel = new MethodChannel(binding.getBinaryMessenger(), "umeng_common_sdk");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is cleared; the channel field keeps its reference until the next attach
        // replaces it.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "initCommon":
                // The app key and channel come straight from the Dart arguments, so a missing one
                // arrives as null; the push secret is always null.
                UMConfigure.init(mContext, (String) call.argument("androidAppkey"), (String) call.argument("channel"),
                        UMConfigure.DEVICE_TYPE_PHONE, null);
                result.success(true);
                break;
            case "onEvent":
                // Unchecked assignment: the Dart map is taken to have string keys.
                Map<String, Object> properties = call.argument("properties");
                MobclickAgent.onEventObject(mContext, (String) call.argument("event"), properties);
                result.success(true);
                break;
            case "onPageStart":
                MobclickAgent.onPageStart((String) call.argument("viewName"));
                result.success(true);
                break;
            case "onPageEnd":
                MobclickAgent.onPageEnd((String) call.argument("viewName"));
                result.success(true);
                break;
            default:
                // Unknown method names are answered with notImplemented, so the Dart side gets an
                // error rather than no reply.
                result.notImplemented();
        }
    }
}
