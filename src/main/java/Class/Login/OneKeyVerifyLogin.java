/*
 * Starts the carrier's one-tap login with the appId and appKey taken from meta-data. The result is
 * flattened into a map and passed to the MainActivity that owns this helper. The context given to
 * the constructor must be that MainActivity, because the callback casts it.
 */
package Class.Login;

import android.content.Context;

import com.cmic.sso.sdk.auth.AuthnHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import Class.Activity.MainActivity;
import Class.Base.HjtApplication;

/**
 * 本机号码一键登录：运营商返回的令牌或失败原因以 goVerfiyToken 发给 Flutter；
 * 运营商的 appId、appKey 取自清单的 meta-data ONE_KEY_APP_ID、ONE_KEY_APP_KEY
 */
public class OneKeyVerifyLogin {
    private final Context context;

    public OneKeyVerifyLogin(Context context) {
        this.context = context;
    }

    public void SignInit() {
        // requestCode is ignored; only the JSON result is forwarded.
        AuthnHelper.getInstance(context).loginAuth(HjtApplication.setting("ONE_KEY_APP_ID"), HjtApplication.setting("ONE_KEY_APP_KEY"), (requestCode, result) -> {
            Map<Object, Object> map = new HashMap<>();
            for (Iterator<String> keys = result.keys(); keys.hasNext(); ) {
                // Each top-level key is copied with optString, so all values reach Dart as
                // strings; a number 5 becomes "5" and a nested object becomes its JSON text.
                String key = keys.next();
                map.put(key, result.optString(key));
            }
            ((MainActivity) context).sendMessageoFlutter(map, "goVerfiyToken");
        });
    }
}
