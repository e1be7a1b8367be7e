/*
 * Licenses the host app for a native recognition engine and starts that engine, returning 0 or an
 * error code. InitEngine picks a path from the key's shape. A key containing "-" is split on "_"
 * and passed straight to the native engine. A key starting with "newAuth" first tries the cached
 * JSON reply offline, then refreshes it through getAuthorization when needed. Any other key goes
 * through oldInitEngine, which fetches or reuses a reply and checks its secret against the app
 * signature. InitEngine sets deviceId, mSp and authorizationDes before the helpers read them, so
 * the helpers only work when called from it.
 */
package com.pelrofen.sdk.vpumorecardpicprekv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.pelrofen.sdk.nativelib.VpuMoreCardPicPreKV;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.ICCardUtil;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AppKeyManager {

    private static final String TAG = "AppkeySdk";
    /**
     * Returned by oldInitEngine when the reply's secret is empty or does not match the app's
     * signing certificate.
     */
    public static final int ERROR_SIGNATURE = 201;
    /**
     * While true, the newAuth path always refreshes through getAuthorization, and a stored refresh
     * sets authorizationDes304One to false.
     */
    public static boolean authorizationDes304 = false;
    public static boolean authorizationDes304One = true;
    /**
     * Static, so it is shared by all instances and outlives them. It comes from the reply's
     * "appkey_second" or from the part after "_" in a dashed key, and is the last argument of
     * every native InitEngine call. When a dashed key has no "_" part, the earlier value stays.
     */
    private static String appkey_second = "";//二级密钥

    /**
     * Filled from the first "_" part of a dashed key or from the reply's "appkey". The newAuth
     * path calls the native engine only when this is non-empty.
     */
    private String offlineAppKey = "";//离线密钥
    /**
     * Base64-encoded endpoints that authAndPostData decodes at request time; the second is used
     * only when useIPV6 is true.
     */
    private static String APPAUTH_URL = "aHR0cHM6Ly9iY3JzLmludHNpZy5uZXQvYmNyL0JDUlNES19VcGRhdGVfVXNhZ2VfMg==";
    private static String APPAUTH_URL_IPV6 = "aHR0cHM6Ly9iY3JzLWIuaW50c2lnLm5ldC9iY3IvQkNSU0RLX1VwZGF0ZV9Vc2FnZV8y";
    /**
     * Base64-encoded endpoint, decoded in getAuthorization and posted to through
     * DensityUtil.postRequest.
     */
    private final String AppKeyUrl = "aHR5mQC6Wu2utHtmmMP9hNdwZpHbsK2nl2XaW6Lnul0yaTXyi3NklnY0rA6tM7YrfVt6";


    /**
     * The first two pieces build the query string appended to the decoded URL; the POST_ITEM
     * pieces build the newline-separated request body.
     */
    private static String APPKEY_ITEM = "?app_key=";
    private static String APPID_ITEM = "&app_id=";
    private static String APPID_POST_ITEM = "app_id:";
    private static String APPKEY_POST_ITEM = "\napp_key:";
    private static String DEVICE_POST_ITEM = "\ndevice_id:";

    private String deviceId = "";
    private SharedPreferences mSp;

    /**
     * Preference keys inside a preferences file named after the app key.
     */
    private final String sp_authorizationDes = "sp_authorizationDes";
    /**
     * JSON reply text. InitEngine loads it from preferences, fresh replies replace it, and
     * InitEngine resets it to "" before returning.
     */
    private String authorizationDes;
    private final String sp_app_key_cache_time = "sp_app_key_cache_time";
    private final String sp_deviceid = "sp_deviceid";
    private final String newAuth = "newAuth";

    /**
     * Filled by checkAuthorizationContent; a field whose key is missing from the reply is reset to
     * 0 or "".
     */
    private long deadLine = 0;
    private int credit = 0;
    private String msg = "";
    private String secret_id = "";
    private String package_id = "";


    private boolean useIPV6 = false;

    /**
     * Static latest result code, where 0 means success and 203 is the fallback for a missing
     * "error" key or an exception. InitEngine maps it to a public code before returning it.
     */
    private static int AUTH_SUCCESS = 203;


    /**
     * Sends the body "app_id:<package>\ndevice_id:<id>\napp_key:<key>" and also puts the key and
     * package in the query. Returns the reply text only on HTTP 200; any other status or exception
     * gives "". deviceId must already be set.
     */
    private String authAndPostData(Context context, String offlineAppKey) {
        StringBuilder result = new StringBuilder();
        HttpsURLConnection connection = null;
        try {
            //POST请求
            String data = new StringBuffer().append(APPID_POST_ITEM).append(context.getPackageName()).append(DEVICE_POST_ITEM).append(deviceId).append(APPKEY_POST_ITEM).append(offlineAppKey).toString();
            String infostr = new String(Base64.decode(APPAUTH_URL.getBytes(), Base64.DEFAULT));
            if(useIPV6){
                infostr = new String(Base64.decode(APPAUTH_URL_IPV6.getBytes(), Base64.DEFAULT));
            }
            infostr = new StringBuffer().append(infostr).append(APPKEY_ITEM).append(offlineAppKey).append(APPID_ITEM).append(context.getPackageName()).toString();
            LogUtils.log(TAG, data, infostr);
            URL url = new URL(infostr);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            OutputStream os = connection.getOutputStream();
            // The body is written before getResponseCode, because getResponseCode sends the
            // request and reads the status.
            os.write(data.getBytes());
            int responseCode = connection.getResponseCode();
            LogUtils.log(TAG, responseCode);
            if (responseCode == 200) {
                result.append(readContent(connection.getInputStream()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Runs in finally so the connection is released after failures as well.
                connection.disconnect();//关闭连接
            }
        }
        LogUtils.log(TAG, result.toString());
        return result.toString();
    }


    /**
     * Copies the reply into the fields and static state. A reply without "appkey" clears
     * offlineAppKey, and one without "error" sets AUTH_SUCCESS to 203. On a JSONException the
     * fields assigned before the failing key keep their new values, and the rest keep their old
     * ones.
     */
    private void checkAuthorizationContent(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            deadLine = jsonObject.has("deadLine") ? jsonObject.getLong("deadLine") : 0;
            credit = jsonObject.has("credit") ? jsonObject.getInt("credit") : 0;
            msg = jsonObject.has("msg") ? jsonObject.getString("msg") : "";
            secret_id = jsonObject.has("secret_id") ? jsonObject.getString("secret_id") : "";
            package_id = jsonObject.has("package_id") ? jsonObject.getString("package_id") : "";
            offlineAppKey = jsonObject.has("appkey") ? jsonObject.getString("appkey") : "";
            AUTH_SUCCESS = jsonObject.has("error") ? jsonObject.getInt("error") : 203;
            appkey_second = jsonObject.has("appkey_second") ? jsonObject.getString("appkey_second") : "";
        } catch (JSONException e) {
            LogUtils.log(TAG, e.getMessage());
        }
    }

    /**
     * Posts JSON holding the device id, key, package, lowercase app signature and a
     * native-generated signature. A non-empty reply is cached with its expiry and parsed through
     * checkAuthorizationContent, which may replace offlineAppKey and AUTH_SUCCESS. Returns the
     * reply or "".
     */
    private String getAuthorization(Context context, String offlineAppKey) {
        String infostr = "";
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("deviceid", deviceId);
            jsonParam.put("online_key", offlineAppKey);
            jsonParam.put("package_id", context.getPackageName());
            jsonParam.put("secret_id", DensityUtil.getAppSignature(context, context.getPackageName()).toLowerCase());
            jsonParam.put("signature_md5", VpuMoreCardPicPreKV.GenerateSignature(context, deviceId, offlineAppKey));
            String result = new String(Base64.decode(AppKeyUrl.getBytes(), Base64.DEFAULT));
            infostr = DensityUtil.postRequest(result, jsonParam.toString());
            if (!TextUtils.isEmpty(infostr)) {
                LogUtils.log(TAG, infostr);
                if (mSp != null) {
                    // Cache lifetime in epoch seconds: 2592000 = 30 × 86400, so a reply stored now
                    // is refreshed after 30 days.
                    long app_key_cache_time = System.currentTimeMillis() / 1000 + 2592000;
                    mSp.edit().putLong(sp_app_key_cache_time, app_key_cache_time).apply();
                    mSp.edit().putString(sp_authorizationDes, infostr).apply();
                    if(authorizationDes304){
                        authorizationDes304One = false;
                    }
                }
                checkAuthorizationContent(infostr);
            }
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            LogUtils.log(TAG, unsatisfiedLinkError.getMessage());
        } catch (Exception e) {
            LogUtils.log(TAG, e.getMessage());
        }
        return infostr;
    }


    /**
     * Builds a support text from the package, signature, key, code, a message looked up by
     * ICCardUtil.commentMsgRecg and the cached reply. The text is logged and returned; InitEngine
     * ignores the return value.
     */
    private static String getPkgSigKeyLog(Context context, String appkey, int code, String authorizationDes) {
        StringBuffer errorLogBuffer = new StringBuffer();
        String pkgName = context.getPackageName();
        String mSigStr = DensityUtil.getAppSignature(context, pkgName);
        errorLogBuffer.append("请将下面日志发送给示例公司技术支持：");
        errorLogBuffer.append("Pkg:" + pkgName + "\n");
        errorLogBuffer.append("Sig:" + mSigStr + "\n");
        errorLogBuffer.append("Appkey:" + appkey + "\n");

        errorLogBuffer.append("code:" + code + "\n");
        errorLogBuffer.append("msg:" + ICCardUtil.commentMsgRecg(code) + "\n");
        if (!TextUtils.isEmpty(authorizationDes)) {
            errorLogBuffer.append("authorizationDes:" + authorizationDes + "\n");
        }
        LogUtils.log(TAG, errorLogBuffer.toString());
        return errorLogBuffer.toString();
    }



    /**
     * A cached reply with error 0 that has not expired is checked as it stands. An expired one is
     * fetched again, stored and checked. With no cache, a reply is fetched, stored and checked. A
     * cached non-zero error is returned as it is. The check strips the colons from "secret",
     * uppercases it and compares it with the uppercased signature, so "ab:cd" must match a
     * signature of "ABCD".
     */
    private int oldInitEngine(Context context, String offlineAppKey, String model_path_mnn_det) throws JSONException {

        if (!TextUtils.isEmpty(authorizationDes)) {
            JSONObject authorizationCache = new JSONObject(authorizationDes);
            int error = authorizationCache.has("error") ? authorizationCache.getInt("error") : 203;
            if (error == 0) {
                // A missing deadLine defaults to 203 epoch seconds, which is always in the past,
                // so the reply counts as expired and is fetched again.
                long deadLine = authorizationCache.has("deadLine") ? authorizationCache.getLong("deadLine") : 203;
                if ((System.currentTimeMillis() / 1000) > deadLine) {
                    authorizationDes = authAndPostData(context, offlineAppKey);
                    if (!TextUtils.isEmpty(authorizationDes)) {
                        LogUtils.log(TAG, authorizationDes);
                        if (mSp != null) {
                            long app_key_cache_time = System.currentTimeMillis() / 1000 + 2592000;
                            mSp.edit().putLong(sp_app_key_cache_time, app_key_cache_time).apply();
                            mSp.edit().putString(sp_authorizationDes, authorizationDes).apply();
                        }
                    }
                    // If the fetch returned "", new JSONObject("") throws JSONException, and
                    // InitEngine's catch turns that into 203.
                    authorizationCache = new JSONObject(authorizationDes);
                    error = authorizationCache.has("error") ? authorizationCache.getInt("error") : 203;
                    if (error == 0) {
                        String secret = authorizationCache.has("secret") ? authorizationCache.getString("secret") : "";
                        if (!TextUtils.isEmpty(secret)) {
                            String mSigStr = DensityUtil.getAppSignature(context, context.getPackageName()).toUpperCase();
                            String secretSig = secret.replace(":", "").toUpperCase();
                            if (TextUtils.equals(mSigStr, secretSig)) {//签名相等
                                // The device id passed here is computed afresh by
                                // DensityUtil.getDeviceId, not read from the deviceId field.
                                AUTH_SUCCESS = VpuMoreCardPicPreKV.InitEngine(context, secret, DensityUtil.getDeviceId(context), model_path_mnn_det, appkey_second);
                                LogUtils.log(TAG, secret, AUTH_SUCCESS);
                            } else {
                                return ERROR_SIGNATURE;
                            }
                        } else {
                            return ERROR_SIGNATURE;
                        }
                    } else {
                        return error;
                    }
                } else {
                    String secret = authorizationCache.has("secret") ? authorizationCache.getString("secret") : "";
                    if (!TextUtils.isEmpty(secret)) {
                        String mSigStr = DensityUtil.getAppSignature(context, context.getPackageName()).toUpperCase();
                        String secretSig = secret.replace(":", "").toUpperCase();
                        if (TextUtils.equals(mSigStr, secretSig)) {//签名相等
                            AUTH_SUCCESS = VpuMoreCardPicPreKV.InitEngine(context, secret, DensityUtil.getDeviceId(context), model_path_mnn_det, appkey_second);
                            LogUtils.log(TAG, secret, AUTH_SUCCESS);
                        } else {
                            return ERROR_SIGNATURE;
                        }
                    } else {
                        return ERROR_SIGNATURE;
                    }
                }
            } else {
                // No fetch is tried here. InitEngine clears the preferences on any non-zero
                // result, so the next call starts from the no-cache branch.
                return error;
            }
        } else {
            authorizationDes = authAndPostData(context, offlineAppKey);
            if (!TextUtils.isEmpty(authorizationDes)) {
                LogUtils.log(TAG, authorizationDes);
                if (mSp != null) {
                    long app_key_cache_time = System.currentTimeMillis() / 1000 + 2592000;
                    mSp.edit().putLong(sp_app_key_cache_time, app_key_cache_time).apply();
                    mSp.edit().putString(sp_authorizationDes, authorizationDes).apply();
                }
            }
            JSONObject authorizationCache = new JSONObject(authorizationDes);
            int error = authorizationCache.has("error") ? authorizationCache.getInt("error") : 203;
            if (error == 0) {
                String secret = authorizationCache.has("secret") ? authorizationCache.getString("secret") : "";
                if (!TextUtils.isEmpty(secret)) {
                    String mSigStr = DensityUtil.getAppSignature(context, context.getPackageName()).toUpperCase();
                    String secretSig = secret.replace(":", "").toUpperCase();
                    if (TextUtils.equals(mSigStr, secretSig)) {//签名相等
                        AUTH_SUCCESS = VpuMoreCardPicPreKV.InitEngine(context, secret, DensityUtil.getDeviceId(context), model_path_mnn_det, appkey_second);
                        LogUtils.log(TAG, secret, AUTH_SUCCESS);
                    } else {
                        return ERROR_SIGNATURE;
                    }
                } else {
                    return ERROR_SIGNATURE;
                }
            } else {
                return error;
            }
        }
        return AUTH_SUCCESS;
    }

    /**
     * Any exception, including the NullPointerException from a null appKey, becomes 203 in the
     * catch. The code is then mapped, logged, and the preferences are cleared if it is not 0.
     */
    public int InitEngine(Context context, String appKey, String model_path_mnn_det) {
        LogUtils.log(TAG, "InitEngine() called with: context = [" + context + "], appKey = [" + appKey + "], model_path_mnn_det = [" + model_path_mnn_det + "]");
        try {
            if (!appKey.contains("-")) {
                // One preferences file per app key, so each key keeps its own device id and cached
                // reply.
                mSp = context.getSharedPreferences(appKey, Context.MODE_PRIVATE);
                deviceId = mSp.getString(sp_deviceid, null);
                // A stored id is reused only when it has exactly 64 characters; otherwise a new
                // one is generated and saved.
                if (deviceId == null || deviceId.length() != 64) {
                    deviceId = DensityUtil.getDeviceId(context);
                    mSp.edit().putString(sp_deviceid, deviceId).apply();
                }
                LogUtils.log(TAG, deviceId);
                authorizationDes = mSp.getString(sp_authorizationDes, "");
                if (!appKey.startsWith(newAuth)) {
                    AUTH_SUCCESS = oldInitEngine(context, appKey, model_path_mnn_det);
                } else {
                    // The cached reply is parsed first, so the offline key it holds is tried
                    // before any network call.
                    if (!TextUtils.isEmpty(authorizationDes)) {
                        LogUtils.log(TAG, authorizationDes);
                        checkAuthorizationContent(authorizationDes);
                    }
                    if (!TextUtils.isEmpty(offlineAppKey)) {
                        AUTH_SUCCESS = VpuMoreCardPicPreKV.InitEngine(context, offlineAppKey, deviceId, model_path_mnn_det, appkey_second);
                        LogUtils.log(TAG, offlineAppKey, AUTH_SUCCESS);
                    }
                    long mls = mSp.getLong(sp_app_key_cache_time, 0);
                    long mls_now = System.currentTimeMillis() / 1000;
                    LogUtils.log(TAG, mls_now, mls);
                    // A refresh happens when init failed or was skipped (non-zero code), when the
                    // cache time has passed, or when the 304 flag is set. On first use mls is 0,
                    // so mls_now > 0 always triggers a fetch.
                    if (AUTH_SUCCESS != 0 || mls_now > mls || authorizationDes304) {
                        getAuthorization(context, appKey);
                        // If the new reply has no "appkey", the native call is skipped, and
                        // AUTH_SUCCESS keeps the reply's "error" value or 203.
                        if (!TextUtils.isEmpty(offlineAppKey)) {
                            AUTH_SUCCESS = VpuMoreCardPicPreKV.InitEngine(context, offlineAppKey, deviceId, model_path_mnn_det, appkey_second);
                        }
                        LogUtils.log(TAG, offlineAppKey, AUTH_SUCCESS);
                    }
                }
            } else {
                // Dashed keys use neither the network nor preferences. For example, "A-B_C" gives
                // offline key "A-B" and second key "C"; any parts after the second are ignored.
                String[] keys = appKey.split("_");
                if (keys.length >= 2){
                    offlineAppKey = keys[0];//离线密钥
                    appkey_second = keys[1];//二级密钥
                } else {
                    offlineAppKey = appKey;//离线密钥
                }
                deviceId = "";
                AUTH_SUCCESS = VpuMoreCardPicPreKV.InitEngine(context, offlineAppKey, deviceId, model_path_mnn_det, appkey_second);
                LogUtils.log(TAG, offlineAppKey, AUTH_SUCCESS);
            }
        } catch (Exception e) {
            LogUtils.log(TAG, e.getMessage());
            AUTH_SUCCESS = 203;
        }

        // Maps native codes to public ones: -1→102, -2→101, -3→103, -4 and -9→309. Any other value
        // passes through unchanged.
        switch (AUTH_SUCCESS) {
            case 0://授权成功
                break;
            case -2:
                AUTH_SUCCESS = 101;
                break;
            case -1:
                AUTH_SUCCESS = 102;
                break;
            case -3:
                AUTH_SUCCESS = 103;
                break;
            case -4:
                AUTH_SUCCESS = 309;
                break;
            case -9:
                AUTH_SUCCESS = 309;
                break;
            default:
                break;
        }
        getPkgSigKeyLog(context, appKey, AUTH_SUCCESS, authorizationDes);
        // Dropped from memory once logged; the copy in preferences stays unless the result is an
        // error.
        authorizationDes = "";

        LogUtils.log(TAG, getExpireDate(offlineAppKey));
        if (AUTH_SUCCESS != 0) {
            if (mSp != null) {
                // On failure the whole preferences file is cleared (device id, reply and expiry),
                // so the next InitEngine starts over.
                mSp.edit().clear().apply();
            }
        }
        return AUTH_SUCCESS;
    }

    /**
     * Reads an expiry date as yyyyMMdd from five hex characters inside the key, for example hex
     * "2A0F1" is 172273, plus 20000000, giving 20172273. A first dash-separated part of 26
     * characters uses base 20000000, others 20002000. Returns null for results before 20150000 and
     * "error" for an empty key, bad hex or a key too short to hold the date.
     */
    private static String getExpireDate(String key) {
        LogUtils.log("AppKeyUtils", "getExpireDate() called with: key = [" + key + "]");
        String date = null;
        if (!TextUtils.isEmpty(key)) {
            try {
                String r;
                int index = key.lastIndexOf('-');
                // With the last dash at index i, the five hex digits are the characters i-6 to
                // i-2. A dash at index 0 falls through to the fixed range of characters 20 to 24.
                if (index > 0) {
                    r = key.substring(index - 6, index - 1);
                } else {
                    r = key.substring(20, 25);
                }
                int d;
                String[] keys = key.split("-");
                if (keys[0].length() == 26) {
                    d = Integer.parseInt(r, 16) + 20000000;
                } else {
                    d = Integer.parseInt(r, 16) + 20002000;
                }
                date = "" + d;
                if (d < 20150000) {
                    date = null;
                }
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                return "error";
            }
        } else {
            return "error";
        }
        return date;
    }


    /**
     * Appends "\n" after every line, so non-empty content always ends with a newline. The reader
     * uses the platform default charset.
     */
    private String readContent(InputStream is) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuffer soap = new StringBuffer();
        while ((line = in.readLine()) != null) {
            soap.append(line + "\n");
        }
        return soap.toString();
    }

}
