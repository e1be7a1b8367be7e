/*
 * Signs a user in to and out of WeChat through the Umeng share SDK and forwards each outcome to
 * Flutter. Both public methods build a listener with report, tagged with the Flutter message name,
 * and hand it to UMShareAPI. The SDK then calls back onComplete, onError or onCancel. Each
 * callback casts the stored context to MainActivity, and both methods cast it to Activity, so the
 * object must be built with that activity.
 */
package Class.WechatLogin;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import Class.Activity.MainActivity;

/**
 * 微信登录与退出：结果以 goThirdPartyLoginWeChat / goThirdPartyLogoutWeChat 发给 Flutter
 */
public class UMWeChatLogin {
    private final Context context;

    public UMWeChatLogin(Context context) {
        this.context = context;
    }

    /**
     * Every map sent carries a "result" key of success, failed or cancel and goes out under name;
     * onStart sends nothing.
     */
    private UMAuthListener report(final String name) {
        return new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Map<Object, Object> map = new HashMap<>();
                // The SDK's platform data is copied first, so the "result" key written next
                // replaces any same-named key the SDK returned.
                map.putAll(data);
                map.put("result", "success");
                ((MainActivity) context).sendMessageoFlutter(map, name);
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable throwable) {
                Map<Object, Object> map = new HashMap<>();
                map.put("result", "failed");
                // getMessage can return null, and HashMap then stores a null errorMsg.
                map.put("errorMsg", throwable.getMessage());
                ((MainActivity) context).sendMessageoFlutter(map, name);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Map<Object, Object> map = new HashMap<>();
                map.put("result", "cancel");
                ((MainActivity) context).sendMessageoFlutter(map, name);
            }
        };
    }

    public void login_PlatformInfo() {
        UMShareAPI.get(context).getPlatformInfo((Activity) context, SHARE_MEDIA.WEIXIN, report("goThirdPartyLoginWeChat"));
    }

    public void logout_PlatformInfo() {
        UMShareAPI.get(context).deleteOauth((Activity) context, SHARE_MEDIA.WEIXIN, report("goThirdPartyLogoutWeChat"));
    }
}
