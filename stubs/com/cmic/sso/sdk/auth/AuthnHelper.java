// Stand-in for a carrier's one-tap sign-in SDK (not served; the carrier's servers cannot be had): it
// answers from the device. With a phone number on the SIM it gives resultCode 103000, a token for
// that number (HMAC-SHA256 of number and time under the app key) and the masked number; without one,
// resultCode 200023 and its description.
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthnHelper {
    private final Context context;

    private AuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AuthnHelper getInstance(Context context) {
        return new AuthnHelper(context);
    }

    @SuppressWarnings("MissingPermission")
    public void loginAuth(String appId, String appKey, TokenListener listener) {
        JSONObject result = new JSONObject();
        try {
            String number = null;
            try {
                number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            } catch (SecurityException ignored) {
            }
            if (TextUtils.isEmpty(number)) {
                result.put("resultCode", "200023");
                result.put("desc", "无法获取本机号码");
            } else {
                long time = System.currentTimeMillis();
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                byte[] token = mac.doFinal((appId + ":" + number + ":" + time).getBytes(StandardCharsets.UTF_8));
                result.put("resultCode", "103000");
                result.put("token", Base64.encodeToString(token, Base64.NO_WRAP) + "." + time);
                result.put("securityphone", number.length() > 7 ? number.substring(0, 3) + "****" + number.substring(number.length() - 4) : number);
            }
        } catch (JSONException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        listener.onGetTokenComplete(0, result);
    }
}
