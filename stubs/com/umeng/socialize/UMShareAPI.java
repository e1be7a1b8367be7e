// Stand-in for Umeng's share SDK (com.umeng.socialize, not served by any registry reached here): sign-in and sign-out through WeChat. Sign-in sends WeChat
// an auth request; WeChat's answer reaches the app's wxapi.WXEntryActivity, which hands it here, and
// the listener gets the answer's fields (code, state, lang, country). The WeChat app id is the
// manifest setting WECHAT_APP_ID.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static UMShareAPI instance;
    private final Context context;
    private UMAuthListener pendingAuth;
    private SHARE_MEDIA pendingPlatform;
    private final Map<SHARE_MEDIA, Map<String, String>> authorized = new HashMap<>();

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    public static IWXAPI weChat(Context context) {
        String appId = null;
        try {
            appId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("WECHAT_APP_ID");
        } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
        }
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
        return api;
    }

    /**
     * Does nothing in this stub, unlike Umeng's UMShareAPI, which delivers sign-in and share
     * results through this call; here WeChat's sign-in answer arrives only through
     * onWeChatResponse.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        IWXAPI api = weChat(activity);
        if (!api.isWXAppInstalled()) {
            listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE, new Throwable("微信未安装"));
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        pendingAuth = listener;
        pendingPlatform = platform;
        if (!api.sendReq(req)) {
            pendingAuth = null;
            listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE, new Throwable("微信授权请求失败"));
        }
    }

    /** WeChat's answer to an auth request, from WXEntryActivity. */
    public void onWeChatResponse(BaseResp resp) {
        UMAuthListener listener = pendingAuth;
        SHARE_MEDIA platform = pendingPlatform;
        pendingAuth = null;
        if (listener == null || !(resp instanceof SendAuth.Resp)) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            listener.onCancel(platform, UMAuthListener.ACTION_GET_PROFILE);
        } else if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE, new Throwable(resp.errCode + ": " + resp.errStr));
        } else {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            // Umeng's getPlatformInfo gives WeChat profile fields such as uid, name and iconurl;
            // this stub gives only the auth answer's code, state, lang and country, though it
            // still reports them as ACTION_GET_PROFILE.
            Map<String, String> data = new HashMap<>();
            data.put("code", auth.code);
            data.put("state", auth.state);
            data.put("lang", auth.lang);
            data.put("country", auth.country);
            authorized.put(platform, data);
            listener.onComplete(platform, UMAuthListener.ACTION_GET_PROFILE, data);
        }
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (authorized.remove(platform) == null) {
            listener.onError(platform, UMAuthListener.ACTION_DELETE, new Throwable("未授权"));
        } else {
            listener.onComplete(platform, UMAuthListener.ACTION_DELETE, new HashMap<String, String>());
        }
    }
}
