/*
 * Extends certificate issuance so it also sets up OTP token seeds. Request builders add the OTP
 * module's sm2pubkey to the superclass parameters. Importers, after a successful certificate
 * import, store the seeds from the reply under the PIN and record seed ids in the user's
 * preferences. Superclass failures (a null map or a Result other than "000000") are passed through
 * unchanged.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IMS密码服务提供商，证书相关的请求
 * <p>增加证书申请的时候可以申请令牌的功能,包含协同，双证，归档证书的申请</p>
 */
public class IMSCertAndTokenAction extends IMSCertAction {

    /**
     * Handles seed storage and supplies the public key added to requests.
     */
    private InfosecOTP otp = new InfosecOTP();

    public IMSCertAndTokenAction(Context context){
        super(context);
    }

    @Override
    public Map<String, String> buildCertRequestParams(@NonNull String username, @NonNull String pin) {
        Map<String,String> map = super.buildCertRequestParams(username,pin);
        //请求错误,返回错误请求
        if (null == map)
            return map;
        return addPubKeyParam(username,map);
    }

    @Override
    public Map<String, String> buildCollabSignParams(@NonNull String userName, @NonNull String pin, JSONObject json) {
        Map<String,String> map = super.buildCollabSignParams(userName,pin,json);
        //请求错误,返回错误请求
        if (null == map)
            return map;
        else
            return addPubKeyParam(userName,map);
    }

    @Override
    public Result importCollabCert(@NonNull String userName, @NonNull String pin, JSONObject json) {
        Result result = super.importCollabCert(userName, pin, json);
        return applySeedResult(userName,pin,json,result);
    }

    @Override
    public Result importDoubleCertResult(@NonNull String username, @NonNull String pin, JSONObject json) {
        Result result = super.importDoubleCertResult(username, pin, json);
        return applySeedResult(username,pin,json,result);
    }


    /**
     * Seed handling runs only when the import result id is "000000". seed must be present, or the
     * call fails with IE1008.
     */
    private Result applySeedResult(@NonNull String username, @NonNull String pin, JSONObject json, Result result) {
        try {
            if (!TextUtils.equals("000000",result.getResultID()))
                return result;
            String seed = json.getString("seed");
            String seedId = json.optString("seedId");
            // An optional seedId stores the seed again under "<username>_<seedId>" and adds the id
            // to the SEED_IDS set. The set is copied because the set returned by SharedPreferences
            // must not be changed in place.
            if (!TextUtils.isEmpty(seedId)){
                otp.writeSeed(username.concat("_").concat(seedId), seed, pin);
                Set<String> oldSet = getSharedPreferences(username).getStringSet("SEED_IDS", null);
                Set<String> newSet = new HashSet<>();
                if (oldSet!=null && oldSet.size()>0){
                    newSet.addAll(oldSet);
                }
                newSet.add(seedId);
                getSharedPreferences(username).edit().putStringSet("SEED_IDS",newSet).apply();
            }
            String oldSeed = json.optString("oldSeed");
            String oldSeedId = json.optString("oldSeedId");
            // A previous seed is stored only when both oldSeed and oldSeedId are present, and its
            // id is added to the same set.
            if (!TextUtils.isEmpty(oldSeed) && !TextUtils.isEmpty(oldSeedId)){
                otp.writeSeed(username.concat("_").concat(oldSeedId), oldSeed, pin);
                Set<String> oldSet = getSharedPreferences(username).getStringSet("SEED_IDS", null);
                Set<String> newSet = new HashSet<>();
                if (oldSet!=null && oldSet.size()>0){
                    newSet.addAll(oldSet);
                }
                newSet.add(oldSeedId);
                getSharedPreferences(username).edit().putStringSet("SEED_IDS",newSet).apply();
            }
            // The seed is always also written under the plain username. Only this write decides
            // the outcome: the server resultcode on success, IE1004 on failure.
            return new Result(otp.writeSeed(username, seed, pin) ? json.getString("resultcode") : "IE1004");
        }catch (JSONException e){
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE,"申请种子失败:JSON异常",e);
            return new Result("IE1008",json.toString());
        }
    }

    /**
     * 添加公钥参数
     * @param map 原本的参数
     * @return 新的参数
     */
    private Map<String,String> addPubKeyParam(String username,Map<String,String> map) {
        // Adds sm2pubkey to the given map in place and returns that same map.
        map.put("sm2pubkey", otp.getPubKey(username));
        return map;
    }
}
