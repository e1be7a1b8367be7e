/*
 * Builds request parameter maps for PC binding, push id lookup, PC list, log list and device
 * registration, and turns server JSON replies into Result objects. Each builder checks its
 * required strings; if one is empty it logs the values, stores an IE1013 Result through setResult
 * and returns null, so callers must test for null and read that stored result. Each list or push
 * id parser first runs checkResponse and returns any result whose id is not 000000 unchanged.
 * Otherwise it extracts its payload, and a JSONException yields IE1008 with the raw reply text. In
 * collaborative mode, buildDeviceRegisterParams sends a public key, and registerDevice later
 * stores the returned seed under the same userName-based key string.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMSOSLoginAction extends IMSAction {

    public IMSOSLoginAction(Context context) {
        super(context);
    }

    public Map<String, String> buildBindPcParams(@NonNull String userName, @NonNull String pcName, @NonNull String pcIMEI, String code) {
        if (TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(pcName)
                || TextUtils.isEmpty(pcIMEI)
                || TextUtils.isEmpty(code)) {
            IMSSdk.mLogger.log(Level.SEVERE, "绑定PC失败:参数不合法", new String[]{userName, pcName, pcIMEI, code});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        // The device id is read through the static IMSSdk.mContext rather than the context given
        // to this action's constructor.
        params.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        params.put("pcname", pcName);
        params.put("pcimei", pcIMEI);
        params.put("bindcode", code);
        // The three device fields come from android.os.Build, and deviceversion gets a prefix:
        // release 13 becomes "Android 13".
        params.put("devicename", Build.DEVICE);
        params.put("deviceversion", "Android " + Build.VERSION.RELEASE);
        params.put("devicetype", Build.MODEL);
        return params;
    }

    public Map<String, String> buildPushIdParams(@NonNull String userName, @NonNull String tokenCert) {
        if (TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(tokenCert)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取pushID失败:参数不合法", new String[]{userName, tokenCert});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        // The token is sent under the key pushid, but the reply read by parsePushIdResult carries
        // the id under pushId.
        params.put("pushid", tokenCert);
        params.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return params;
    }

    public Result parseBindPcResult(JSONObject jsonObject) {
        // Delegates straight to the inherited parseResponse and reads no extra fields.
        return super.parseResponse(jsonObject);
    }

    public Result parseLogListResult(JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            // A result id other than 000000 is returned as is, so the array is only read for that
            // id.
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            JSONArray pcList = jsonObject.getJSONArray("logList");
            // The payload is the array turned back into JSON text, such as [{...}], and is paired
            // with the reply's top-level resultcode. A missing logList or resultcode throws and
            // ends in the IE1008 branch.
            return new Result(jsonObject.getString("resultcode"), pcList.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:JSON异常", e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    public Result parsePcListResult(JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            JSONArray pcList = jsonObject.getJSONArray("pcList");
            return new Result(jsonObject.getString("resultcode"), pcList.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取PCList失败:JSON异常", e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    public Result parsePushIdResult(JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // getString throws when pushId is absent, so an otherwise accepted reply without it
            // becomes IE1008.
            String pushId = jsonObject.getString("pushId");
            return new Result(jsonObject.getString("resultcode"), pushId);
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取pushID失败:JSON异常", e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    public Map<String, String> buildPcListParams(@NonNull String userName) {
        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PCList失败:参数不合法", new String[]{userName});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return params;
    }

    public Map<String, String> buildDeviceRegisterParams(@NonNull String userName,@NonNull String oldImei, @NonNull String newImei,@NonNull String token) {
        if (TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(oldImei)
                || TextUtils.isEmpty(newImei)
                || TextUtils.isEmpty(token)) {
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:参数不合法", new String[]{userName, oldImei, newImei, token});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        params.put("oldimei", oldImei);
        // The new device id travels under the key val, while oldimei carries the previous one.
        params.put("val", newImei);
        params.put("pushid", token);
        if (super.isCollaborative()) {
            InfosecOTP otp = new InfosecOTP();
            // registerDevice passes this same key string to writeSeed when it stores the seed from
            // the reply.
            String pub = otp.getPubKey(userName + "_" + "COLLABORATIVE_OTP_SEED");
            params.put("sm2pubkey", pub);
        }
        params.put("devicename", Build.DEVICE);
        params.put("deviceversion", "Android " + Build.VERSION.RELEASE);
        params.put("devicetype", Build.MODEL);
        return params;
    }

    public Result registerDevice(@NonNull String userName, JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            SharedPreferences preferences = getSharedPreferences(userName);
            // optString yields an empty string for a missing mobile or realname, so absent profile
            // fields never fail registration. These fields are written before the seed is read.
            preferences.edit()
                    .putString("userName", userName)
                    .putString("mobileNo", jsonObject.optString("mobile"))
                    .putString("realName", jsonObject.optString("realname"))
                    .apply();
            if (super.isCollaborative()) {
                // A missing seed throws, unlike the profile fields. The profile applied above
                // stays stored, and the caller gets IE1008.
                String seed = jsonObject.getString("seed");
                InfosecOTP otp = new InfosecOTP();
                otp.writeSeed(userName + "_" + "COLLABORATIVE_OTP_SEED", seed, userName);
            }

            // 新登录账号持久化
            SharedPreferences sp = super.getPreferences();
            Set<String> localRegistedUsers = sp.getStringSet("REGISTED_USERS", null);
            // The stored set is copied into a new HashSet because Android forbids changing the
            // instance that getStringSet returns. Adding a name that is already present leaves the
            // set unchanged.
            Set<String> registedUsers = new HashSet<String>();
            if (localRegistedUsers != null && localRegistedUsers.size() > 0) {
                registedUsers.addAll(localRegistedUsers);
            }
            registedUsers.add(userName);
            sp.edit().putStringSet("REGISTED_USERS", registedUsers).apply();
            // The success result carries only the resultcode and no payload.
            return new Result(jsonObject.getString("resultcode"));
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:JSON异常", e);
            return new Result("IE1008", jsonObject.toString());
        }
    }

    public Map<String, String> buildLogParams(@NonNull String userName, @NonNull String pcIMEI) {
        // Only userName is checked; pcIMEI goes into the map as given.
        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取Log失败:参数不合法", new String[]{userName});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("pcimei", pcIMEI);
        params.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return params;
    }
}
