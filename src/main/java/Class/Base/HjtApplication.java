/*
 * Keeps the application context in a static field for the rest of the app and, through lifecycle
 * callbacks, tracks which activity is in the foreground. Push events use that activity: the
 * register callback and the notification click handler pass the device token and the message
 * extras to it when it implements PushTarget. When no such activity is showing, the extras are
 * written to preferences. Umeng is only pre-initialised in onCreate, and full init plus push
 * registration wait for setInitUmeng. prefs(), setting() and setInitUmeng all read the static
 * context, so they need onCreate to have run first.
 */
package Class.Base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

import java.util.Map;

/**
 * 应用入口：保存全局的应用上下文；用户同意隐私协议后（setInitUmeng）启动友盟统计与推送。
 * 推送令牌存于 hjtSharePreferences 的 deviceToken；推送消息在主界面运行时交给它，否则存于 pushMessage。
 * 友盟的 appkey、渠道与推送密钥取自清单的 meta-data UMENG_APPKEY、UMENG_CHANNEL、UMENG_MESSAGE_SECRET。
 */
public class HjtApplication extends Application {
    private static final String TAG = "HjtApplication";
    private static Context context;
    /**
     * The activity that was resumed most recently, or null while none is.
     */
    private static Activity resumed;

    /** What the app's main screen takes of the push service. */
    public interface PushTarget {
        void setPushData(Map<String, String> data);

        void setPushToken(String pushToken);
    }

    static final IUmengRegisterCallback REGISTER_CALLBACK = new IUmengRegisterCallback() {
        @Override
        public void onSuccess(String deviceToken) {
            // The token is saved before the foreground check, so it is kept even when no
            // PushTarget is showing.
            prefs().edit().putString("deviceToken", deviceToken).apply();
            if (resumed instanceof PushTarget) {
                ((PushTarget) resumed).setPushToken(deviceToken);
            }
        }

        @Override
        public void onFailure(String code, String message) {
            Log.e(TAG, "push register failed: " + code + " " + message);
        }
    };

    static final UmengNotificationClickHandler CLICK_HANDLER = new UmengNotificationClickHandler() {
        @Override
        public void launchApp(Context ctx, UMessage message) {
            // The library's default handling runs first, and then the extras are routed the same
            // way for both launch and custom actions.
            super.launchApp(ctx, message);
            onPushMessage(message);
        }

        @Override
        public void dealWithCustomAction(Context ctx, UMessage message) {
            super.dealWithCustomAction(ctx, message);
            onPushMessage(message);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumed = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clearing only when the activity being paused is the one stored keeps a stale
                // pause from wiping out an activity that was resumed later.
                if (resumed == activity) {
                    resumed = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // preInit gets the same appkey and channel that init gets after consent.
        UMConfigure.preInit(this, setting("UMENG_APPKEY"), setting("UMENG_CHANNEL"));
    }

    public static Context getContext() {
        return context;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("hjtSharePreferences", Context.MODE_PRIVATE);
    }

    /** 清单 meta-data 中的设置，没有时为 null */
    public static String setting(String name) {
        // Returns null when there is no meta-data bundle (getString on null is caught as a
        // NullPointerException) or the key is absent.
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return null;
        }
    }

    /** 用户同意隐私协议后调用：启动友盟并注册推送，下次启动时初始化华为服务 */
    public static void setInitUmeng() {
        // Consent is submitted before init, and the click handler is set before register, so the
        // first callbacks already use these handlers.
        UMConfigure.submitPolicyGrantResult(context, true);
        UMConfigure.init(context, setting("UMENG_APPKEY"), setting("UMENG_CHANNEL"), UMConfigure.DEVICE_TYPE_PHONE, setting("UMENG_MESSAGE_SECRET"));
        PushAgent pushAgent = PushAgent.getInstance(context);
        pushAgent.setNotificationClickHandler(CLICK_HANDLER);
        pushAgent.register(REGISTER_CALLBACK);
        // Only records firstInitUmeng as true; nothing in this class reads it back.
        prefs().edit().putBoolean("firstInitUmeng", true).apply();
    }

    static void onPushMessage(UMessage message) {
        Map<String, String> data = message.extra;
        if (resumed instanceof PushTarget) {
            ((PushTarget) resumed).setPushData(data);
        } else {
            // Each message that is not handed over replaces the previously stored one. An extras
            // map of id→5 is stored as {"id":"5"}, and null extras are stored as {}.
            prefs().edit().putString("pushMessage", new JSONObject(data == null ? new java.util.HashMap<String, String>() : data).toString()).apply();
        }
    }
}
