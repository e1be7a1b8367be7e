/*
 * Sends encrypted HTTP GET and POST requests and turns each reply into a Pigeon asyncReply. A
 * request's parameters are serialized to JSON, enveloped through CertManager by first fetching an
 * envelope certificate and then signing and enveloping the data, and the ciphertext is sent as
 * "encryptedText" through the shared OkHttp client. onResponseSuccess flattens the reply JSON and
 * reports "00000" with the map, and onClientError reports "999999" for every kind of failure. The
 * static client, context and PIN are set up when getInstance first creates the singleton, so
 * getInstance must run before any request method.
 */
package Class.IMSHTTP;

import Class.PigeonHjtMessageAsync;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import anet.channel.util.StringUtils;

import cn.com.brivotia.mobile.OkHttpHelper;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.result.Result;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose state lives in static fields: the private constructor fills them once, and later
 * getInstance calls only replace mContext, which the toasts and each new CertManager use.
 */
public class OkHttpManager {

    /**
     * Set once in the constructor from PinCodeManager, which returns a UUID string kept in shared
     * preferences, so the value stays the same across instances and app restarts.
     */
    private static String mPIN;
    private static ExecutorService executors;
    private static OkHttpManager mInstance;
    /**
     * Built in the constructor with the embedded certificates; if building throws, the exception
     * is only logged and the field keeps its earlier value, which is null on the first
     * construction.
     */
    static OkHttpClient okHttpClient;
    private static IMSHttpHelper helper;

    /**
     * A reply counts as a success only when its "code" field equals this exact String and a "data"
     * field is present; the same value is then written as the reply's result.
     */
    private static final String NETWORK_SUCCESS = "00000";
    /**
     * Single result code for every failure: transport error, unparsable body, failed encryption
     * step or a server code other than NETWORK_SUCCESS.
     */
    private static final String NETWORK_ERROR = "999999";

    private static final String[] TRUST_CERTS = new String[0];

    // 加密结果回调
    public interface CipherListener {
        /**
         * Receives the result description of the successful envelope step, which becomes the
         * encryptedText value.
         */
        void successResult(String result);
        /**
         * Receives the toString of the CertManager Result that failed.
         */
        void errorResult(String result);
    }

    static Context mContext;
    public static synchronized OkHttpManager getInstance(Context context) {
        // Assigned before construction because the constructor reads mContext to build the helper
        // and to load the PIN.
        mContext = context;
        if(mInstance==null){
            mInstance = new OkHttpManager();
        }
        return mInstance;
    }

    private OkHttpManager () {
        helper = new IMSHttpHelper(mContext);
        // Must follow the context assignment in getInstance, since reading shared preferences
        // needs a Context.
        mPIN = PinCodeManager.getOrCreatePinCode(this.mContext);
        try {
            // Certificate strings handed to OkHttpHelper.trustCerts before the client builder is
            // created.
            String[] certs = {
                    "MIICIDCCAcWgAwIBAgIQXyVkKFQO51UIs61l1hfo6zAMBggqgRzPVQGDdQUAMF4xCzAJBgNVBAYTAkNOMTAwLgYDVQQKDCdDaGluYSBGaW5hbmNpYWwgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkxHTAbBgNVBAMMFENGQ0EgQUNTIFRFU1QgU00yIENBMB4XDTE1MTAyMjAzMzU0N1oXDTQzMDMwODAzMzU0N1owXjELMAkGA1UEBhMCQ04xMDAuBgNVBAoMJ0NoaW5hIEZpbmFuY2lhbCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEdMBsGA1UEAwwUQ0ZDQSBBQ1MgVEVTVCBTTTIgQ0EwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAASxupBbO763hKV2Q6GIOFDW9/8dXzsd/awyVTg845cqacgK6qkoJ1yBFOEK2XC72WQjrs9PUeFrJ2DZY4FHOMSHo2MwYTAfBgNVHSMEGDAWgBTlrdf0xbvHIbsUtO6bpnUV8pt5zDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBBjAdBgNVHQ4EFgQU5a3X9MW7xyG7FLTum6Z1FfKbecwwDAYIKoEcz1UBg3UFAANHADBEAiAIHcabxJIagcqQZgoro2gmFfW+nI2lEmlflgn69Qn76gIgZJfGpfU2NhttuN1WVH+s0IonwlTK7ymt/usCQJpWjU0=",
                    "MIICXzCCAgOgAwIBAgIQIBUEoz6uP0g/ZcRSn55V9DAMBggqgRzPVQGDdQUAMF4xCzAJBgNVBAYTAkNOMTAwLgYDVQQKDCdDaGluYSBGaW5hbmNpYWwgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkxHTAbBgNVBAMMFENGQ0EgQUNTIFRFU1QgU00yIENBMB4XDTE1MTAyMjA2MzI1MVoXDTM1MTAxNzA2MzI1MVowYTELMAkGA1UEBhMCQ04xMDAuBgNVBAoMJ0NoaW5hIEZpbmFuY2lhbCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEgMB4GA1UEAwwXQ0ZDQSBBQ1MgVEVTVCBTTTIgT0NBMzEwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAS+mYpgRFg7f3leU8nynU79WWsD2n+JbFzjw/QoLC7EzGC57sIMoyIyesP9MAPqj8qkfj3h+u41pj5IoBEoU+NLo4GdMIGaMB8GA1UdIwQYMBaAFOWt1/TFu8chuxS07pumdRXym3nMMA8GA1UdEwEB/wQFMAMBAf8wNwYDVR0fBDAwLjAsoCqgKIYmaHR0cDovLzIxMC43NC40Mi4zL0FDU19DQS9TTTIvY3JsMS5jcmwwDgYDVR0PAQH/BAQDAgEGMB0GA1UdDgQWBBQEx7z5WQFpPow0NiBiGDzevLW7DDAMBggqgRzPVQGDdQUAA0gAMEUCIAFPuUW1nee7OvNcWP80AI4yocPpgN1IxrOUpUf1fNLhAiEAkoweDM1pbh4xc1yzO6qbb72knVzRtN8XmvWHckDmBwc="};
            okHttpClient=new OkHttpHelper().trustCerts(certs).
                    createBuilder().
                    build();
        }catch (Exception e){
            e.printStackTrace();
            Log.i("TAG","okHttpClient初始化异常"+e.toString());
        }

        // Fixed pool of 10 plain threads, created once with the singleton.
        executors = Executors.newFixedThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        });
    }

    /**
     * Builds a sorted "k=v&k=v" string: entries are ordered by their original, case-sensitive key,
     * blank keys are skipped, values are optionally UTF-8 URL-encoded and keys optionally
     * lower-cased. Example: {a=1, B=2} with keyToLower gives "b=2&a=1", because 'B' sorts before
     * 'a' before lower-casing. Any exception, including a null map, makes it return null.
     */
    public static String formatUrlMap(Map<String, String> paraMap, boolean urlEncode, boolean keyToLower) {
        String buff;
        try {
            List<Map.Entry<String, String>> infoIds = new ArrayList<>(paraMap.entrySet());
            // 对所有传入的参数按照字段名从小到大排序
            Collections.sort(infoIds, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    return (o1.getKey()).toString().compareTo(o2.getKey());
                }
            });
            // 构造URL 键值对的格式
            StringBuilder buf = new StringBuilder();
            for (Map.Entry<String, String> item : infoIds) {
                if (StringUtils.isNotBlank(item.getKey())) {
                    String key = item.getKey();
                    String val = item.getValue();
                    if (urlEncode) {
                        // A null value makes URLEncoder throw, which the catch below turns into a
                        // null return.
                        val = URLEncoder.encode(val, "utf-8");
                    }
                    if (keyToLower) {
                        buf.append(key.toLowerCase() + "=" + val);
                    } else {
                        buf.append(key + "=" + val);
                    }
                    buf.append("&");
                }
            }
            buff = buf.toString();
            // The empty check keeps substring from getting an index of -1 when no entry was
            // appended; otherwise the trailing "&" is removed.
            if (!buff.isEmpty()) {
                buff = buff.substring(0, buff.length() - 1);
            }
        } catch (Exception e) {
            return null;
        }
        return buff;
    }

    /**
     * Appends the map as a query string, for example {encryptedText=X} gives "?&encryptedText=X".
     * Values are URL-encoded, and entries with an empty key or value are left out. A null or
     * empty map gives "".
     */
    final String getBodyParams(Map<String,String> encryptedData) {
        if (null != encryptedData && encryptedData.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer("?");
            // Keys come in the map's own iteration order, so with a HashMap the parameter order is
            // not fixed.
            for (String key : encryptedData.keySet()) {
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(encryptedData.get(key))) {
                    stringBuffer.append("&");
                    stringBuffer.append(key);
                    stringBuffer.append("=");
                    stringBuffer.append(Uri.encode(encryptedData.get(key)));
                }
            }
            return stringBuffer.toString();
        }
        return "";
    }

    // 封装网络异常的返回
    final void onClientError(PigeonHjtMessageAsync.Result<PigeonHjtMessageAsync.asyncReply> result) {
        // Failure is still delivered through success(), with the result set to NETWORK_ERROR and
        // no reply map.
        PigeonHjtMessageAsync.asyncReply ackReply = new PigeonHjtMessageAsync.asyncReply();
        ackReply.setResult(NETWORK_ERROR);
        result.success(ackReply);
    }
    // 封装response的返回
    final void onResponseSuccess(String body,PigeonHjtMessageAsync.Result<PigeonHjtMessageAsync.asyncReply> result) {
        // Copies each top-level JSON field into replyMap, turning nested arrays and objects into
        // JSON text. Example: {"code":"00000","data":{"a":1}} yields code "00000" and data
        // "{\"a\":1}" and is reported as a success. A numeric code such as 0 is stored as a number
        // and fails the String comparison.
        Map<Object, Object> replyMap = new HashMap<>();
        PigeonHjtMessageAsync.asyncReply ackReply = new PigeonHjtMessageAsync.asyncReply();
        try {
            JSONObject jsonObject = new JSONObject(body);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object o = jsonObject.get(key);
                if (o instanceof JSONArray || o instanceof JSONObject) {
                    o = o.toString();
                }
                Log.i("onResponseSuccess",o.toString());
                replyMap.put(key, o);
            }
            // 返回数据中“code:00000”且带有data时表示请求成功，
            // 此时向pigeon返回“result:00000”，否则返回“result:999999”表示网络异常
            if (NETWORK_SUCCESS.equals(replyMap.get("code")) && replyMap.get("data")!=null ) {
                ackReply.setResult(NETWORK_SUCCESS);
                ackReply.setReplyMap(replyMap);
                result.success(ackReply);
            } else {
                ackReply.setResult(NETWORK_ERROR);
                result.success(ackReply);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onClientError(result);
        }
    }

    /**
     * Copies only entries whose key and value are both non-empty; a null or empty map gives empty
     * Headers. OkHttp's Headers.Builder.add throws on characters it does not allow in a header
     * name or value.
     */
    final Headers setHeaderParams(Map<String, String> headerData){
        Headers.Builder builder = new Headers.Builder();
        if (null != headerData && headerData.size() > 0) {
            for (String key : headerData.keySet()) {
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(headerData.get(key))) {
                    builder.add(key, headerData.get(key));
                }
            }
        }
        return builder.build();
    }
    // headers加签name
    private String setXSign(TreeMap<String, String> encryptedData){
        encryptedData.put("x-requestid",encryptedData.get("X-requestid"));
        encryptedData.put("x-timestamp",encryptedData.get("X-timestamp"));
            StringBuffer stringBuffer = new StringBuffer();
        if (null != encryptedData && encryptedData.size() > 0) {
            for (String key : encryptedData.keySet()) {
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(encryptedData.get(key))) {
                    stringBuffer.append(key);
                    stringBuffer.append("=");
                    stringBuffer.append(encryptedData.get(key));
                    stringBuffer.append("&");
                }
            }
        }
        String stringContent = stringBuffer.toString();
        String result = stringContent.substring(0, stringContent.length() - 1);
        return result;
    }

    /**
     * params is serialized before the request id and timestamp are added to it, so those two
     * values are not in the encrypted payload. The caller's headers and params maps are changed in
     * place.
     */
    public void doOkhttpGet(String userName,String pin,final String url,final Map<String, String> headers, final TreeMap<String, String> params, final PigeonHjtMessageAsync.Result<PigeonHjtMessageAsync.asyncReply> result){
        Gson gson = new Gson();
        String json = gson.toJson(params);
        goMakeSignedEnvelop(userName,pin,json , new CipherListener() {
            @Override
            public void errorResult(String error) {
                Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                onClientError(result);
            }
            @Override
            public void successResult(String encryptData) {
                final Map<String, String> encryptedDataMap = new HashMap<>();
                encryptedDataMap.put("encryptedText",encryptData);
                // The X-requestid and X-timestamp header values are copied into params under
                // lower-case keys.
                params.put("x-requestid",headers.get("X-requestid"));
                params.put("x-timestamp",headers.get("X-timestamp"));
                // Adds the header to the caller's map, so it is also present if that map is
                // reused.
                headers.put("x-encrypt","a");

                RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), new Gson().toJson(encryptedDataMap));
                Headers headerParams = setHeaderParams(headers);
                // With the query builder this gives url + "?&encryptedText=" followed by the
                // Uri-encoded ciphertext.
                final String final_url =  url + getBodyParams(encryptedDataMap);
                Request request = new Request.Builder()
                        .url(final_url)
                        .get()
                        .headers(headerParams)
                        .build();
                Log.e("TAGGGG","Request: "+request.toString());
                // enqueue runs asynchronously, so result is completed later on an OkHttp callback
                // thread rather than on the caller's thread.
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Log.e("TAGGGG","onFailure: "+e);
                        e.printStackTrace();
                        onClientError(result);
                    }
                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // string() reads and consumes the body, so it is read once here and passed
                        // on as text.
                        String responseBody = Objects.requireNonNull(response.body()).string();
                        Log.e("TAGGGG","onResponse: "+responseBody);
                        // HTTP status codes are always positive, so every response, 4xx and 5xx
                        // included, goes to onResponseSuccess, which decides by the body's "code"
                        // field.
                        if (response.code() > 0) {
                            onResponseSuccess(responseBody,result);
                        }else {
                            onClientError(result);
                        }
                    }
                });
            }

        });

    }

    /**
     * Same flow as doOkhttpGet, except the ciphertext travels in a JSON body
     * {"encryptedText":"..."} and the URL is used unchanged.
     */
    public void doOkhttpPost(String userName, String pin, final String url, final Map<String, String> headers, final TreeMap<String, String> params, final PigeonHjtMessageAsync.Result<PigeonHjtMessageAsync.asyncReply> result) {
        Gson gson = new Gson();
        String json = gson.toJson(params);
        Log.e("TAGGGG","jsonObject: "+json);
        goMakeSignedEnvelop(userName,pin,json , new CipherListener() {
            @Override
            public void errorResult(String error) {
                Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                onClientError(result);
            }
            @Override
            public void successResult(String encryptedData) {
                final Map<String, String> encryptedDataMap = new HashMap<>();
                encryptedDataMap.put("encryptedText",encryptedData);
                Log.e("TAGGGG","encryptedText: "+encryptedData);
                params.put("x-requestid",headers.get("X-requestid"));
                params.put("x-timestamp",headers.get("X-timestamp"));
                headers.put("x-encrypt","a");
                // 以下为对实体数据进行加密的RequestEntity数据
                RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), new Gson().toJson(encryptedDataMap));
                Headers headerParams = setHeaderParams(headers);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .headers(headerParams)
                        .build();
                Log.e("TAGGGG","url: "+url);
                Log.e("TAGGGG","headers: "+headerParams.toString());
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Log.e("TAGGGG","onFailure: "+e);
                        e.printStackTrace();
                        onClientError(result);
                    }
                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        String responseBody = Objects.requireNonNull(response.body()).string();
                        Log.e("TAGGGG","onResponse: "+responseBody);
                        // As in the GET path, the body's code field decides success rather than
                        // the HTTP status.
                        if (response.code() > 0) {
                            onResponseSuccess(responseBody,result);
                        }else {
                            onClientError(result);
                        }
                    }
                });
            }

        });
    }

    /**
     * Fetches the envelope certificate, then signs and envelopes sendData with "sms4-cbc". Each
     * step's result ID is checked against "000000", which is six zeros and not the five-zero
     * NETWORK_SUCCESS; a failed step goes to errorResult.
     */
    public void goMakeSignedEnvelop(String userName,String pin,String sendData,final CipherListener listener){
        final CertManager certManager = new CertManager(mContext);
        // The envelope certificate is looked up by the subject "CN=infosec_256", and the
        // successful Result carries it in its description.
        certManager.getCertForEnvelop("CN=infosec_256", new cn.com.brivotia.mobile.android.result.Result.ResultListener() {
            @Override
            public void handleResult(cn.com.brivotia.mobile.android.result.Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String envelopCert = result.getResultDesc();
                    // Envelop
                    certManager.makeSignedEnvelop(userName, pin, envelopCert, sendData.getBytes(), "sms4-cbc", new cn.com.brivotia.mobile.android.result.Result.ResultListener() {
                        @Override
                        public void handleResult(cn.com.brivotia.mobile.android.result.Result result) {
                            String msg = result.getResultDesc();
                            if (TextUtils.equals("000000", result.getResultID())) {
                                listener.successResult(msg);
                            } else {
                                listener.errorResult(result.toString());
                            }
                        }
                    });
                } else {
                    // When the certificate lookup fails, the listener's errorResult shows it.
                    listener.errorResult(result.toString());
                }
            }
        });
    }

    /**
     * Same two-step flow as goMakeSignedEnvelop, but the second call is CertManager's
     * makeEnvelopWithPubCertAndAttachSign, which takes the algorithm before the data bytes.
     */
    public void makeEnvelopWithPubCertAndAttachSign(String userName, String pin, final String sendData,final CipherListener listener){
        final CertManager certManager = new CertManager(mContext);
        certManager.getCertForEnvelop("CN=infosec_256", new cn.com.brivotia.mobile.android.result.Result.ResultListener() {
            @Override
            public void handleResult(cn.com.brivotia.mobile.android.result.Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String envelopCert = result.getResultDesc();
                    // Envelop
                    certManager.makeEnvelopWithPubCertAndAttachSign(userName, pin, envelopCert, "sms4-cbc", sendData.getBytes(), new cn.com.brivotia.mobile.android.result.Result.ResultListener() {
                        @Override
                        public void handleResult(cn.com.brivotia.mobile.android.result.Result result) {
                            String msg = result.getResultDesc();
                            if (TextUtils.equals("000000", result.getResultID())) {
                                listener.successResult(msg);
                            } else {
                                listener.errorResult(result.toString());
                            }
                        }
                    });
                } else {
                    listener.errorResult(result.toString());
                }
            }
        });
    }
}
