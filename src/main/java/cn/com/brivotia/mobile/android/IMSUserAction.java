/*
 * Builds request parameter maps for user operations (status, lock, unlock, sign-up, sign code, add
 * user, email update) and turns server JSON replies into Result objects. Per-user data lives in
 * each user's own SharedPreferences, and the registered names live as a set under "REGISTED_USERS"
 * in the common preferences. Every build method checks its inputs first; on bad input it records
 * an IE1013 result through setResult and returns null, so callers must check for null. Response
 * handlers run checkResponse and pass back any result whose ID is not "000000"; a JSONException
 * yields IE1008 carrying the raw JSON. Some pairs share state through put/get on the instance:
 * saveUserInfo reads what buildSignParams stored, and handleStatusResponse reads the email
 * buildEmailUpdateParams stored, so the build call must come first on the same object.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.cert.UserKeys;
import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSUserAction extends IMSAction {

    public IMSUserAction(Context context) {
        super(context);
    }

    /**
     * Sends the device ID from DeviceInfo along with the user name; an empty name records IE1013
     * and returns null.
     */
    public Map<String, String> buildStatusParams(@NonNull String userName) {
        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:参数不合法", userName);
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> param = new HashMap<>();
        param.put("username", userName);
        param.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return param;
    }

    /**
     * Both the user name and the unlock code must be non-empty; the code is sent under the key
     * "locktrade".
     */
    public Map<String, String> buildUnlockParams(@NonNull String userName, @NonNull String code) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(code)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解锁失败:参数不合法", new String[]{userName, code});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> param = new HashMap<>();
        param.put("username", userName);
        param.put("locktrade", code);
        param.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return param;
    }

    /**
     * Only one of userName and uid is required. A non-empty uid alone identifies the user, and no
     * device ID is sent; otherwise the user name and device ID are sent. For example, userName "a"
     * with uid "" gives username, imei and email. The email itself is not checked.
     */
    public Map<String, String> buildEmailUpdateParams(
            @NonNull String userName, @NonNull String uid, @NonNull String email) {
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(uid)) {
            IMSSdk.mLogger.log(Level.SEVERE, "邮箱更新失败:参数不合法", new String[]{userName, uid});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> param = new HashMap<>();
        if (TextUtils.isEmpty(uid)) {
            param.put("username", userName);
            param.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        } else {
            param.put("uid", uid);
        }
        param.put("email", email);
        // Kept on this action so that handleStatusResponse can write it into the user's
        // preferences once the server accepts the change.
        put("email", email);
        return param;
    }

    /**
     * On success, it first saves the email that buildEmailUpdateParams stored, then returns a
     * Result whose ID is the reply's resultcode and whose description is the rest of the reply as
     * JSON text.
     */
    public Result handleStatusResponse(@NonNull String userName, JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) return result;

            SharedPreferences.Editor editor = getSharedPreferences(userName).edit();
            editor.putString("email", (String) get("email"));
            editor.apply();
            Result compiledResult = new Result(jsonObject.getString("resultcode"));
            // Removing resultcode before serialising leaves only the payload fields in the
            // description; this also changes the caller's JSONObject.
            jsonObject.remove("resultcode");
            compiledResult.setResultDesc(jsonObject.toString());
            return compiledResult;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
        }
        // Reached only after a JSONException; the whole reply goes into the description so the
        // caller can still see it.
        return new Result("IE1008", jsonObject.toString());
    }

    /**
     * Seeds and per-user preferences are wiped before registration is checked. A name that is not
     * registered still loses that data, and the method then returns false. The certificate data is
     * cleared only for a registered name, and true is returned only in that case.
     */
    public boolean removeUser(String userName) {
        if (TextUtils.isEmpty(userName)) return false;

        //remove seeds, while the user's preferences still list them
        IMSTokenAction tokenAction = new IMSTokenAction(context);
        tokenAction.clearSeeds(userName);

        getSharedPreferences(userName).edit().clear().apply();

        Set<String> userSet = getPreferences().getStringSet("REGISTED_USERS", null);
        if (null == userSet) userSet = new HashSet<>();

        if (!userSet.contains(userName)) return false;

        // A fresh set is written rather than editing the one getStringSet returned, because
        // SharedPreferences does not allow the returned set to be modified.
        Set<String> newUserSet = new HashSet<>(userSet);
        newUserSet.remove(userName);
        getPreferences().edit().putStringSet("REGISTED_USERS", newUserSet).apply();

        //remove cert
        IMSCertAction certAction = new IMSCertAction(context);
        certAction.clearCertData(userName);

        return true;
    }

    public String getEmail(String userName) {
        return getSharedPreferences(userName).getString("email", null);
    }

    /**
     * Handles the sign-up reply. The user name and sign code come from the values buildSignParams
     * stored with put, not from the reply. Profile fields are read with opt methods, so a missing
     * field is stored as "" or 0 instead of failing.
     */
    public Result saveUserInfo(JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) return result;

            String userName = (String) get("USER_NAME");
            String signCode = (String) get("TATTED_CODE");

            SharedPreferences.Editor editor = getSharedPreferences(userName).edit();
            editor.putString("userName", userName);
            editor.putString("signCode", signCode);
            editor.putString("mobileNo", jsonObject.optString("mobile"));
            editor.putString("realName", jsonObject.optString("realname"));
            editor.putString("email", jsonObject.optString("email"));
            editor.putInt("isCertEnable", jsonObject.optInt("iscert"));
            editor.putInt("isTokenEnable", jsonObject.optInt("istoken"));
            editor.putInt("keyLength", jsonObject.optInt("keylength"));
            editor.putString("algorithm", jsonObject.optString("algorithm"));
            editor.apply();

            // The seed is written under userName_COLLABORATIVE_OTP_SEED. This is the same name
            // buildSignParams used to fetch the public key it sent as sm2pubkey.
            if (isCollaborative() && jsonObject.has("seed")) {
                String encSeed = jsonObject.getString("seed");
                InfosecOTP infosecOTP = new InfosecOTP();
                infosecOTP.writeSeed(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"), encSeed, userName);
            }

            SharedPreferences sp = getPreferences();
            Set<String> userSet = sp.getStringSet("REGISTED_USERS", null);
            // Copied into a new set for the same reason as in removeUser; signing the same user
            // again leaves a single entry.
            Set<String> newUserSet = new HashSet<>();
            if (null != userSet && userSet.size() > 0) newUserSet.addAll(userSet);
            newUserSet.add(userName);

            sp.edit().putStringSet("REGISTED_USERS", newUserSet).apply();

            // If resultcode is missing, getString throws here, after the profile and user list
            // were already written, and the method falls through to IE1008.
            return new Result(jsonObject.getString("resultcode"));
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "签约失败:JSON异常", e);
        }
        return new Result("IE1008", jsonObject.toString());
    }

    public String getRealName(String userName) {
        return getSharedPreferences(userName).getString("realName", null);
    }

    public String getSignCode(String userName) {
        return getSharedPreferences(userName).getString("signCode", null);
    }

    /**
     * Reads only the local flag set by parseLockResult and cleared by parseUnlockResult; the
     * server is not asked.
     */
    public boolean isUserLocked(String userName) {
        return getSharedPreferences(userName).getBoolean("USER_LOCKED", false);
    }

    /**
     * The server sends istoken as an int. Only 1 counts as enabled, and a missing entry defaults
     * to 0, which means disabled; isCertEnabled follows the same rule.
     */
    public boolean isTokenEnabled(String userName) {
        return (1 == getSharedPreferences(userName).getInt("isTokenEnable", 0));
    }

    public boolean isCertEnabled(String userName) {
        return (1 == getSharedPreferences(userName).getInt("isCertEnable", 0));
    }

    public String getMobileNo(String userName) {
        return getSharedPreferences(userName).getString("mobileNo", null);
    }

    /**
     * In collaborative mode it also sends, as sm2pubkey, the public key that the OTP class returns
     * for userName_COLLABORATIVE_OTP_SEED. Brand/model and device ID are always added.
     */
    public Map<String, String> buildSignParams(
            @NonNull String userName, @NonNull String signCode) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(signCode)) {
            IMSSdk.mLogger.log(Level.SEVERE, "签约失败:参数不合法", new String[]{userName, signCode});
            setResult(new Result("IE1013"));

            return null;
        }

        // Stored before the request is sent, so saveUserInfo can find them in the reply step. A
        // failed check returns earlier and leaves any previously stored values in place.
        put("USER_NAME", userName);
        put("TATTED_CODE", signCode);

        Map<String, String> param = new HashMap<>();
        param.put("username", userName);
        param.put("tattedcode", signCode);

        if (isCollaborative()) {
            InfosecOTP infosecOTP = new InfosecOTP();
            String key = userName + "_" + "COLLABORATIVE_OTP_SEED";
            String pubKey = infosecOTP.getPubKey(key);
            param.put("sm2pubkey", pubKey);
        }
        param.put("deviceName", IMSAction.getBrandModel());
        param.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return param;
    }

    public Map<String, String> buildLockParams(@NonNull String userName) {
        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "锁定失败:参数不合法", new String[]{userName});
            setResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> param = new HashMap<>();
        param.put("username", userName);
        param.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return param;
    }

    /**
     * Returns a new list, empty when nothing is registered; its order follows the set's iteration
     * and is not defined.
     */
    public List<String> getRegisteredUsers() {
        List<String> list = new ArrayList<>();
        Set<String> userSet = getPreferences().getStringSet("REGISTED_USERS", null);
        if (null != userSet && userSet.size() > 0) {
            list.addAll(userSet);
        }
        return list;
    }

    /**
     * As in buildEmailUpdateParams, a non-empty uid replaces the user name and device ID. flag is
     * sent as its decimal string without any check.
     */
    public Map<String, String> buildSignCodeParams(
            @NonNull String userName, @NonNull String uid, int flag) {
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(uid)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取签约码失败:参数不合法", new String[]{userName, uid, String.valueOf(flag)});
            setResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> param = new HashMap<>();
        if (TextUtils.isEmpty(uid)) {
            param.put("username", userName);
            param.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        } else {
            param.put("uid", uid);
        }
        param.put("flag", String.valueOf(flag));
        return param;
    }

    /**
     * Returns the checkResponse result itself, with the sign code from "code" as its description
     * when present; an empty or missing code leaves the description unchanged.
     */
    public Result parseSignCodeResult(JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) return result;

            String signCode = jsonObject.optString("code");
            if (!TextUtils.isEmpty(signCode)) {
                result.setResultDesc(signCode);
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取签约码失败:JSON异常", e);
        }
        return new Result("IE1008", jsonObject.toString());
    }

    /**
     * The new user's uid is required: if it is missing, getString throws and the result is IE1008.
     * On success, the uid becomes the description.
     */
    public Result parseAddUserResult(JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) return result;

            String uid = jsonObject.getString("uid");
            return new Result(jsonObject.getString("resultcode"), uid);
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "添加新用户失败:JSON异常", e);
        }
        return new Result("IE1008", jsonObject.toString());
    }

    /**
     * flag decides which contact field the checks require: 2 needs a mobile number, 1 needs an
     * email, and any other value needs neither. For example, flag 2 with an empty mobile returns
     * null with IE1013, while flag 0 with both empty passes and sends neither field.
     */
    public Map<String, String> buildAddUserParams(
            @NonNull String userName, @NonNull String realName,
            @NonNull String mobileNo, @NonNull String email, int flag,
            int grantTokenFlag) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(realName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "添加新用户失败:参数不合法",
                    new String[]{userName, realName, mobileNo, email, String.valueOf(flag)});
            setResult(new Result("IE1013"));
            return null;
        }

        if (2 == flag && TextUtils.isEmpty(mobileNo)) {
            IMSSdk.mLogger.log(Level.SEVERE, "添加新用户失败:指定发送到手机但手机号为空",
                    new String[]{userName, realName, mobileNo, email, String.valueOf(flag)});
            setResult(new Result("IE1013"));
            return null;
        }

        if (1 == flag && TextUtils.isEmpty(email)) {
            IMSSdk.mLogger.log(Level.SEVERE, "添加新用户失败:指定发送到邮箱但地址为空",
                    new String[]{userName, realName, mobileNo, email, String.valueOf(flag)});
            setResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> param = new HashMap<>();
        param.put("username", userName);
        param.put("realname", realName);
        param.put("flag", String.valueOf(flag));
        param.put("istoken", String.valueOf(grantTokenFlag));

        // Empty contact fields are left out of the request rather than sent as empty strings.
        if (!TextUtils.isEmpty(mobileNo)) param.put("mobile", mobileNo);
        if (!TextUtils.isEmpty(email)) param.put("email", email);
        param.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return param;
    }

    /**
     * Shapes the reply like handleStatusResponse but saves nothing: resultcode becomes the ID and
     * the remaining JSON becomes the description.
     */
    public Result parseStatusResult(JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) return result;
            Result compiledResult = new Result(jsonObject.getString("resultcode"));
            jsonObject.remove("resultcode");
            compiledResult.setResultDesc(jsonObject.toString());
            return compiledResult;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
        }
        return new Result("IE1008", jsonObject.toString());
    }

    /**
     * On success, it clears the local lock flag and resets the try counters of the user's "cert"
     * key, the user's "otp" key, and one "otp" key per seed, named userName_seedId.
     */
    public Result parseUnlockResult(String userName, JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) return result;

            SharedPreferences.Editor editor = getSharedPreferences(userName).edit();
            editor.putBoolean("USER_LOCKED", false);
            editor.apply();
            // The PIN tries kept with the user's key and seeds come back with the unlock.
            UserKeys.of("cert", userName).resetTries();
            UserKeys.of("otp", userName).resetTries();
            // A missing SEED_IDS entry gives an empty set, so only the two user-level keys are
            // reset.
            Set<String> seedIds = getSharedPreferences(userName).getStringSet("SEED_IDS", new HashSet<String>());
            for (String seedId : seedIds) {
                UserKeys.of("otp", userName + "_" + seedId).resetTries();
            }

            return new Result(jsonObject.getString("resultcode"));
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "解锁失败:JSON异常", e);
        }
        return new Result("IE1008", jsonObject.toString());
    }

    /**
     * On success, only the local USER_LOCKED flag is set; key try counters are left alone.
     */
    public Result parseLockResult(String userName, JSONObject jsonObject) {
        try {
            Result result = checkResponse(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) return result;

            SharedPreferences.Editor editor = getSharedPreferences(userName).edit();
            editor.putBoolean("USER_LOCKED", true);
            editor.apply();
            return new Result(jsonObject.getString("resultcode"));
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "锁定失败:JSON异常", e);
        }
        return new Result("IE1008", jsonObject.toString());
    }
}
