/*
 * Manages a user's OTP seeds: requesting them, storing them encrypted under a PIN, generating
 * codes, changing the PIN and clearing. getSeedRequestParams creates an SM2 key pair and keeps the
 * private half via put, and applySeed later uses it to decrypt the seeds the server sends. Every
 * seed is re-encrypted under the OTP store's own public key before writeSeed. Extra seeds live
 * under "uniqueID_seedId" names, and their ids are tracked in a SharedPreferences string set
 * "SEED_IDS". changePin and clearSeeds walk that set.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.util.DeviceInfo;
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

public class IMSTokenAction extends IMSAction{

    private InfosecOTP otp = new InfosecOTP();

    public IMSTokenAction(Context context) {
        super(context);
    }

    /**
     * Requires getSeedRequestParams to have run first, because decryption uses the protect key it
     * stored. Returns the server's resultcode when the main seed is written, IE1004 when writeSeed
     * fails.
     */
    public Result applySeed(@NonNull String uniqueID, @NonNull String PIN, JSONObject data){
        try {
            Result result = checkResponse(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            String seed = data.getString("seed");
            // With a seedId in the response, the main seed is also stored as a per-id copy;
            // without one, storeSeed returns at once.
            storeSeed(uniqueID, PIN, seed, data.optString("seedId"));
            // 兼容PC端生成的多个种子
            JSONArray pcSeeds = data.optJSONArray("pcseeds");
            if (pcSeeds != null && pcSeeds.length() > 0) {
                for (int i = 0; i < pcSeeds.length(); i++) {
                    JSONObject pcSeed = pcSeeds.getJSONObject(i);
                    storeSeed(uniqueID, PIN, pcSeed.optString("seed"), pcSeed.optString("seedId"));
                }
            }
            // The main seed is decrypted with the protect key and re-encrypted for the store's
            // public key under the bare id.
            byte[] protectKey = (byte[]) get("OTP_SEED_PROTECT_KEY");
            SM2 sm2 = new SM2();
            byte[] seedPlain = sm2.decodeNative(protectKey, Base64.decode(seed, Base64.NO_WRAP));
            String pubKey = otp.getPubKey(uniqueID);
            String cipher = sm2.encrypt(Base64.decode(pubKey, Base64.NO_WRAP), seedPlain, false);
            boolean isSuccess = otp.writeSeed(uniqueID, cipher, PIN);
            return new Result(isSuccess ? data.getString("resultcode") : "IE1004");
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:JSON异常", e);
            return new Result("IE1008", data.toString());
        }
    }

    /**
     * Passes the native integer result through unchanged.
     */
    public int verifyPin(@NonNull String uniqueID, @NonNull String pin){
        return otp.verifyPINNative(uniqueID, pin);
    }

    /**
     * Returns null and records IE1013 when the id or PIN is empty; the PIN itself is not sent.
     */
    public Map<String, String> getSeedRequestParams(@NonNull String uniqueID, @NonNull String PIN){
        if(TextUtils.isEmpty(uniqueID) || TextUtils.isEmpty(PIN)){
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:参数不合法", new String[]{uniqueID});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("username", uniqueID);
        // 生成sm2公私钥
        SM2 sm2 = new SM2();
        SparseArray<byte[]> keyPair = sm2.generateKeyPair(uniqueID);
        // Index 0 is kept locally to decrypt seeds later; index 1 is sent Base64-encoded as
        // sm2pubkey.
        put("OTP_SEED_PROTECT_KEY", keyPair.get(0));
        map.put("sm2pubkey", Base64.encodeToString(keyPair.get(1), Base64.NO_WRAP));
        map.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return map;
    }

    /**
     * Maps netpassstate 0, 1, 2 and 3 to IE1022, IE1024, IE1023 and IE1025.
     */
    public Result queryNetPassState(JSONObject data){
        try {
            Result result = checkResponse(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            int netPassState = data.getInt("netpassstate");
            switch (netPassState){
                case 0:
                    result = new Result("IE1022");
                    break;
                case 1:
                    result = new Result("IE1024");
                    break;
                case 2:
                    result = new Result("IE1023");
                    break;
                case 3:
                    result = new Result("IE1025");
                    break;
            }
            // Any other state value returns the success result from checkResponse unchanged.
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
            return new Result("IE1008", data.toString());
        }
    }

    /**
     * Only the success of clearing the main seed is reported; results for per-id seeds are
     * ignored. The list of seed ids goes with them.
     */
    public boolean clearSeeds(@NonNull String uniqueID){
        boolean isSuccess = otp.clearData(uniqueID);
        Set<String> seedIds = getSeedIds(uniqueID);
        if (seedIds != null && seedIds.size() > 0) {
            for (String otpName : seedIds) {
                // Per-id seed names are rebuilt as "uniqueID_seedId", the same form storeSeed
                // writes.
                otp.clearData(uniqueID.concat("_").concat(otpName));
            }
        }
        getSharedPreferences(uniqueID).edit().remove("SEED_IDS").apply();
        return isSuccess;
    }
    /**
     * Returns null, not an empty set, when no per-id seed has been stored.
     */
    public Set<String> getSeedIds(@NonNull String uniqueID) {
        SharedPreferences prefs = getSharedPreferences(uniqueID);
        Set<String> seedIds = prefs.getStringSet("SEED_IDS", null);
        return seedIds;
    }

    /**
     * Returns null and records IE1013 for an empty id; otherwise the map holds the username and
     * device id.
     */
    public Map<String, String> getStateParams(@NonNull String uniqueID){
        if(TextUtils.isEmpty(uniqueID)){
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:参数不合法", new String[]{uniqueID});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("username", uniqueID);
        map.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return map;
    }

    /**
     * 处理种子
     * @param uniqueID 种子标识
     * @param PIN 密码
     * @param seed 种子密文
     * @param seedId 种子唯一id
     */
    private void storeSeed(@NonNull String uniqueID, @NonNull String PIN, String seed, String seedId) {
        // A seed with no id is skipped entirely, so nothing is written and no id is recorded.
        if (TextUtils.isEmpty(seed) || TextUtils.isEmpty(seedId)) {
            return;
        }
        byte[] protectKey = (byte[]) get("OTP_SEED_PROTECT_KEY");
        SM2 sm2 = new SM2();
        byte[] seedPlain = sm2.decodeNative(protectKey, Base64.decode(seed, Base64.NO_WRAP));
        String pubKey = otp.getPubKey(uniqueID.concat("_").concat(seedId));
        String cipher = sm2.encrypt(Base64.decode(pubKey, Base64.NO_WRAP), seedPlain, false);
        otp.writeSeed(uniqueID.concat("_").concat(seedId), cipher, PIN);
        SharedPreferences prefs = getSharedPreferences(uniqueID);
        Set<String> seedIdsSet = prefs.getStringSet("SEED_IDS", null);
        // A fresh set is built because the instance returned by getStringSet must not be modified.
        // Adding an id that is already present leaves the set unchanged, so {"a"} plus "b" becomes
        // {"a","b"}.
        Set<String> newSeedIdsSet = new HashSet<>();
        if (seedIdsSet != null && seedIdsSet.size() > 0) {
            newSeedIdsSet.addAll(seedIdsSet);
        }
        // 保存种子id
        newSeedIdsSet.add(seedId);
        prefs.edit().putStringSet("SEED_IDS", newSeedIdsSet).apply();
    }

    public boolean checkSeed(@NonNull String uniqueID){
        return otp.checkSeedNative(uniqueID);
    }

    /**
     * Uses the main seed stored under the bare id.
     */
    public String getOtp(@NonNull String uniqueID, @NonNull String PIN, @NonNull String uniqueLabel, long time, String userData, int length, int step) {
        return otp.getOTPNative(uniqueID, PIN, uniqueLabel, time, userData, length, step);
    }

    /**
     * Uses the per-id seed, so id "u1" and seedId "s7" read the seed named "u1_s7".
     */
    public String getOtpForSeedId(@NonNull String uniqueID, @NonNull String seedId, @NonNull String PIN, @NonNull String uniqueLabel, long time, String userData, int length, int step) {
        return otp.getOTPNative(uniqueID.concat("_").concat(seedId), PIN, uniqueLabel, time, userData, length, step);
    }


    /**
     * Applies the same old and new PIN to every tracked per-id seed. Only the main seed's result
     * is returned; failures on per-id seeds are not reported.
     */
    public boolean changePin(@NonNull String uniqueID, @NonNull String oldPin, @NonNull String newPin) {
        boolean isSuccess = otp.changePINNative(uniqueID, oldPin, newPin);
        Set<String> seedIds = getSeedIds(uniqueID);
        if (seedIds != null && seedIds.size() > 0) {
            for (String otpName : seedIds) {
                otp.changePINNative(uniqueID.concat("_").concat(otpName), oldPin, newPin);
            }
        }
        return isSuccess;
    }

    public boolean changePinForSeed(@NonNull String uniqueID, @NonNull String seedId, @NonNull String oldPin, @NonNull String newPin) {
        return changePin(uniqueID, oldPin, newPin);
    }

    /**
     * Checks only the "uniqueID_seedId" entry, not the main seed.
     */
    public boolean checkSeedById(@NonNull String uniqueID, @NonNull String seedId) {
        return otp.checkSeedNative(uniqueID.concat("_").concat(seedId));
    }
}
