/*
 * Defines the SDK's network front end. httpPost and httpGet pass the parameters through
 * doAuthentication and then to the abstract doHTTPPost or doHTTPGet, while download and upload go
 * straight to their abstract counterparts. doAuthentication reads an API check type from IMSAction
 * and picks one of three modes: OTP fields (1), an HMAC-SHA256 signature (2), or that signature
 * plus SM4 encryption of the other parameters (3). Any other value leaves the parameters
 * unchanged. A null from that step is reported through onFailed. In mode 3,
 * NetworkCallback.decodeFilter decrypts responses with handleHMacDecodeAuth.
 */
package cn.com.brivotia.mobile.android.net;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.algorithm.SM3;
import cn.com.brivotia.mobile.android.algorithm.SM4;
import cn.com.brivotia.mobile.android.util.DeviceInfo;

import java.io.File;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络连接模块
 *
 * <p>包含SDK必用的网络请求方式</p>
 * <ul>
 *     <li>{@link NetworkInterface}相关参数设置</li>
 *     <li>{@link NetworkInterface}的HTTP请求方式</li>
 *     <li>{@link NetworkInterface}的文件下载</li>
 *     <li>{@link NetworkInterface}的文件上传</li>
 * </ul>
 */
@Keep
public abstract class NetworkInterface {

    /**
     * 获取双向认证SSL证书
     *
     * @return SSLTrustCert
     */
    public abstract String getSSLTrustCert();

    /**
     * 获取精确的host
     *
     * @return host
     */
    public abstract String getExactHost();

    /**
     * 设置网络超时时间
     *
     * @param timeout 网络超时时间
     */
    public abstract void setTimeout(int timeout);

    /**
     * 处理有认证信息的请求数据，例如在线版设置的算法
     *
     * @param params 从外部传过来的参数
     * @return 处理完成后的参数
     */
    public Map<String, String> doAuthentication(Map<String, String> params) {
        // The check type is read from IMSAction again on every request.
        int action = new IMSAction(IMSSdk.mContext).getApiCheckType();
        if (3 == action) {
            return handleHMacEncodeAuth(params);
        } else if (2 == action) {
            return handleHMacAuth(params);
        } else if (1 == action) {
            return handleOTPAuth(params);
        }
        return params;
    }

    /**
     * 执行网络请求
     *
     * @param url     请求url
     * @param paras   请求参数
     * @param callback    请求回调
     */
    public void httpPost(String url,
                         Map<String,String> paras,
                         NetworkCallback<JSONObject> callback) {
        Map<String, String> params;
        // URLs ending with /mobile/register.action skip authentication and are sent with the
        // caller's parameters as given.
        if (url.endsWith("/mobile/register.action")) {
            params = paras;
        } else {
            params = doAuthentication(paras);
        }
        // Null comes from a signing mode when the app ID or secret key is missing, or from a null
        // map passed in where no mode creates one. In either case the request is not sent.
        if (params == null) {
            callback.onFailed("请求数据编码失败");
            return;
        }
        doHTTPPost(url, params, callback);
    }

    /**
     * 执行网络请求
     *
     * @param url     请求url
     * @param paras   请求参数
     * @param callback    请求回调
     */
    public void httpGet(String url,
                        Map<String,String> paras,
                        NetworkCallback<JSONObject> callback) {
        Map<String, String> params;
        if (url.endsWith("/mobile/register.action")) {
            params = paras;
        } else {
            params = doAuthentication(paras);
        }
        if (params == null) {
            callback.onFailed("请求数据编码失败");
            return;
        }
        doHTTPGet(url, params, callback);
    }

    /**
     * 执行下载请求
     *
     * @param url         下载任务的url
     * @param fileName    文件保存名称(含类型)
     * @param savePath    文件保存目录
     * @param callback    请求回调
     */
    public void download(String url, String fileName, File savePath, NetworkDownloadCallback callback) {
        doDownload(url, fileName, savePath, callback);
    }

    /**
     * 执行上传请求
     *
     * @param url         上传任务的url
     * @param fileName    文件名称(含类型)
     * @param file        文件
     * @param params      上传参数
     * @param callback    请求回调
     */
    public void upload(String url, String fileName, File file, Map<String,String> params, NetworkUploadCallback callback) {
        doUpload(url, fileName, file, params, callback);
    }

    /**
     * 具体执行网络请求的实现方法
     *
     * @param url     请求url
     * @param params  请求参数
     * @param callback    请求回调
     */
    protected abstract void doHTTPPost(String url, Map<String,String> params,
                                       NetworkCallback<JSONObject> callback);

    /**
     * 具体执行网络请求的实现方法
     *
     * @param url     请求url
     * @param params  请求参数
     * @param callback    请求回调
     */
    protected abstract void doHTTPGet(String url, Map<String,String> params,
                                      NetworkCallback<JSONObject> callback);

    /**
     * 具体执行下载请求的实现方法
     *
     * @param url         下载任务的url
     * @param fileName    文件保存名称(含类型)
     * @param savePath    文件保存目录
     * @param callback    请求回调
     */
    protected abstract void doDownload(String url, String fileName, File savePath,
                                       NetworkDownloadCallback callback);

    /**
     * 具体执行上传请求的实现方法
     *
     * @param url         上传任务的url
     * @param fileName    文件名称(含类型)
     * @param file        文件
     * @param params      上传参数
     * @param callback    请求回调
     */
    protected abstract void doUpload(String url, String fileName, File file, Map<String,String> params,
                                     NetworkUploadCallback callback);

    /**
     * Adds default OTP fields to the caller's map, or to a new one if it is null, without
     * overwriting existing entries. otptype defaults to '2' and otpnum to digits from
     * DeviceInfo.getRandomDigits.
     */
    private Map<String,String> handleOTPAuth(Map<String,String> params) {
        Map<String, String> otpParam;
        if (params == null) {
            otpParam = new HashMap<>(2);
        } else {
            otpParam = params;
        }

        if (!otpParam.containsKey("otptype")) {
            otpParam.put("otptype", "2");
        }

        if (!otpParam.containsKey("otpnum")) {
            String randomDigital = DeviceInfo.getRandomDigits();
            otpParam.put("otpnum", randomDigital);
        }
        return otpParam;
    }

    /**
     * Signs the parameters in place. It adds s_random (a UUID with dashes removed), s_appid and
     * s_clienttime (in milliseconds). It then joins all values in sorted key order, with no keys
     * or separators, and stores the Base64 HMAC-SHA256 of that text as s_hash.
     */
    private Map<String,String> handleHMacAuth(Map<String,String> params) {
        Map<String,String> signParam;
        if (params == null) {
            signParam = new HashMap<>(4);
        } else {
            signParam = params;
        }
        try {
            // A missing app ID or secret returns null, which httpPost and httpGet treat as an
            // encoding failure.
            if (TextUtils.isEmpty(IMSSdk.appIDentifier) || TextUtils.isEmpty(IMSSdk.appSecretKey)) {
                // 没有appID或密钥
                return null;
            }

            String time = String.valueOf(System.currentTimeMillis());
            String randomNum = UUID.randomUUID().toString();
            randomNum = randomNum.replace("-", "");
            signParam.put("s_random", randomNum);
            signParam.put("s_appid", IMSSdk.appIDentifier);
            signParam.put("s_clienttime", time);

            // Sorting the keys makes the signed text independent of map order. For example, keys
            // a, b and s_appid sort to a, b, s_appid, so their values are joined in that order.
            List<String> keys = new ArrayList<>(signParam.size() + 3);
            keys.addAll(signParam.keySet());
            Collections.sort(keys);
            StringBuilder signBuffer = new StringBuilder();
            for (String key : keys) {
                signBuffer.append(signParam.get(key));
            }

            Mac mac = Mac.getInstance("HmacSHA256");
            // The HMAC key is the app secret decoded from Base64.
            mac.init(new SecretKeySpec(Base64.decode(IMSSdk.appSecretKey, Base64.NO_WRAP), "HmacSHA256"));
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] signature = mac.doFinal(signBuffer.toString().getBytes());

            String s_hash = Base64.encodeToString(signature, Base64.NO_WRAP);
            signParam.put("s_hash", s_hash);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "在线初始化失败:错误的响应数据", signParam);
        }
        return signParam;
    }

    /**
     * Decrypts a reply whose payload is in its 'data' field. The SM3 digest of the app secret
     * supplies the SM4 key (first 16 bytes) and IV (the remaining bytes), and the plain text is
     * parsed as JSON. If 'data' is empty or the text is not valid JSON, the original object is
     * returned.
     */
    public static JSONObject handleHMacDecodeAuth(JSONObject data) {
        String enData = data.optString("data");
        if (TextUtils.isEmpty(enData)) {
            // 不加密
            return data;
        }
        SM3 sm3 = new SM3();
        byte[] digest = sm3.digest(IMSSdk.appSecretKey.getBytes());
        byte[] key = Arrays.copyOf(digest, 16);
        byte[] iv = Arrays.copyOfRange(digest, 16, digest.length);
        SM4 sm4 = new SM4();
        byte[] res = sm4.decodeNative(key, iv, Base64.decode(enData, Base64.NO_WRAP));
        String resJson = new String(res);
        try {
            return new JSONObject(resJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Signs the map, then moves every non-authentication parameter into one encrypted field. The
     * text key=value& (URL-encoded values, in map iteration order, ending with '&') is
     * SM4-encrypted. The key and IV come from the SM3 digest of the app secret followed by
     * s_random, so each request gets its own key. s_hash covers the plain values, since signing
     * happens first.
     */
    private Map<String, String> handleHMacEncodeAuth(Map<String, String> params) {
        Map<String, String> signParam = handleHMacAuth(params);
        if (signParam == null) {
            return null;
        }
        if (TextUtils.isEmpty(IMSSdk.appIDentifier) || TextUtils.isEmpty(IMSSdk.appSecretKey)) {
            // 没有appID或密钥
            return null;
        }
        String enBody = "";
        for (Map.Entry<String, String> kv : signParam.entrySet()) {
            if (TextUtils.equals("s_random", kv.getKey()) || TextUtils.equals("s_appid", kv.getKey())
                    || TextUtils.equals("s_clienttime", kv.getKey()) || TextUtils.equals("s_hash", kv.getKey())) {
                // skip AuthenticationParams
                continue;
            }
            enBody += kv.getKey() + "=" +
                    URLEncoder.encode(kv.getValue()) + "&";
        }

        // With no parameters besides the authentication fields, the signed map is returned without
        // encryption.
        if (TextUtils.isEmpty(enBody)) {
            return signParam;
        }

        SM3 sm3 = new SM3();
        byte[] digest = sm3.digest((IMSSdk.appSecretKey + signParam.get("s_random")).getBytes());
        byte[] key = Arrays.copyOf(digest, 16);
        byte[] iv = Arrays.copyOfRange(digest, 16, digest.length);

        SM4 sm4 = new SM4();
        byte[] data = sm4.encodeNative(key, iv, enBody.getBytes());

        // The result holds only the four authentication fields plus encdata in Base64.
        Map<String, String> resParam = new HashMap<>();
        resParam.put("s_random", signParam.get("s_random"));
        resParam.put("s_appid", signParam.get("s_appid"));
        resParam.put("s_clienttime", signParam.get("s_clienttime"));
        resParam.put("s_hash", signParam.get("s_hash"));

        resParam.put("encdata", Base64.encodeToString(data, Base64.NO_WRAP));

        return resParam;
    }

    /**
     * Json请求初始化的回调
     *
     * @param <T>
     */
    @Keep
    public abstract static class NetworkCallback<T> {
        /**
         * 请求成功，返回对应类型的数据对象
         *
         * @param jsonObject 请求返回的data
         */
        public abstract void onSucceed(@NonNull T jsonObject);

        /**
         * 请求失败，返回错误原因
         *
         * @param reason 错误原因
         */
        public abstract void onFailed(@NonNull String reason);

        /**
         * Only check type 3 decrypts the reply; other modes return the object unchanged. The type
         * is read from IMSAction on each call.
         */
        public JSONObject decodeFilter(JSONObject data) {
            int action = new IMSAction(IMSSdk.mContext).getApiCheckType();
            if (3 == action) {
                return handleHMacDecodeAuth(data);
            }
            return data;
        }
    }

    /**
     * 下载初始化的回调
     */
    @Keep
    public abstract class NetworkDownloadCallback extends NetworkCallback<File> {
        /**
         * DownloadTask passes the downloaded size first and the total size second.
         */
        abstract void onProgress(int i, int j);

        /**
         * DownloadTask calls this from onPreExecute, before the download begins.
         */
        abstract void onStart();
    }

    /**
     * 上传初始化的回调
     */
    @Keep
    public abstract class NetworkUploadCallback extends NetworkCallback<String> {
        abstract void onProgress(int i, int j);

        abstract void onStart();
    }
}
