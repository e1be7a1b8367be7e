package cn.com.brivotia.mobile.android;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.net.InfosecHttpsURLConnection;
import cn.com.brivotia.mobile.android.net.InfosecURLStreamHandler;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge whose kept members and native methods are reached by name from native code; the fields
 * hold state that native side may read.
 */
@Keep
public class Jointer {
    @Keep
    private String userName;
    @Keep
    private int errCode;

    public void setUser(String userName) {
        this.userName = userName;
    }

    /**
     * Called from native code, blocks the calling thread until the network fetch on a worker
     * thread finishes. Returns null if the fetch fails or is interrupted.
     */
    @Keep
    private String xtsignCallback(byte[] inData) {
        String outData = null;
        FutureTask<String> task = new FutureTask<>(() -> fetchSignedValue(inData));

        new Thread(task).start();
        try {
            outData = task.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return outData;
    }

    /**
     * Posts the data to be signed along with a 6-digit, 60-second OTP from the user's
     * collaborative seed, and returns the "data" field of the reply. userName must be set first or
     * the seed name concat throws.
     */
    private String fetchSignedValue(byte[] inData) throws IOException, JSONException {

        HttpURLConnection con;
        String trustCert = IMSSdk.networkInterface.getSSLTrustCert();
        String address = IMSSdk.networkInterface.getExactHost()
                .concat("/")
                .concat(IMSSdk.APP_NAME)
                .concat("/user/getSignedValNew.do");

        URL url = new URL(address);
        if ("https".equalsIgnoreCase(url.getProtocol())) {
            InfosecURLStreamHandler streamHandler = new InfosecURLStreamHandler();
            con = (InfosecHttpsURLConnection) streamHandler.openConnection(new URL(address));
            if (!TextUtils.isEmpty(trustCert)) {
                InfosecHttpsURLConnection httpsCon = (InfosecHttpsURLConnection) con;
                httpsCon.setTrustCert(trustCert);
            }
        } else {
            con = (HttpURLConnection) url.openConnection();
        }
        // The method must be set before connect and before the body is written.
        con.setRequestMethod("POST");
        con.connect();

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("username", userName);
        requestParams.put("initdata", Base64.encodeToString(inData, Base64.NO_WRAP));
        InfosecOTP otp = new InfosecOTP();
        String seedName = userName.concat("_").concat("COLLABORATIVE_OTP_SEED");
        // The time is passed in whole seconds; for example 1700000000123 ms becomes 1700000000.
        requestParams.put("num", otp.getOTP(
                seedName, userName, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60)
        );
        requestParams.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));

        // Assumes the network interface is a VolleyNetwork; a null result means parameter
        // authentication failed.
        requestParams = ((VolleyNetwork) IMSSdk.networkInterface).doAuthentication(requestParams);
        if (null == requestParams) {
            throw new IOException("请求数据编码失败");
        }
        byte[] body = encodeParameters(requestParams, "UTF-8");
        OutputStream os = con.getOutputStream();
        os.write(body);

        int responseCode = con.getResponseCode();

        if (200 == responseCode) {
            InputStream is = con.getInputStream();
            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = is.read(buff)) > 0) {
                bytesOutputStream.write(buff, 0, len);
            }

            JSONObject jsonObject = new JSONObject(bytesOutputStream.toString());

            IMSAction action = new IMSAction(IMSSdk.mContext);
            // With API check type 3 the reply is run through HMAC decode before "data" is read.
            if (3 == action.getApiCheckType()) {
                jsonObject = NetworkInterface.handleHMacDecodeAuth(jsonObject);
            }
            return jsonObject.getString("data");
        } else {
            throw new IOException("invalid response ".concat(String.valueOf(responseCode)).concat(":").concat(con.getResponseMessage()));
        }
    }

    /**
     * Builds form-urlencoded text with a trailing '&'; for example {a=1} encodes to "a=1&".
     */
    private byte[] encodeParameters(Map<String, String> params, String encode) {
        StringBuilder buff = new StringBuilder();

        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                buff.append(URLEncoder.encode(entry.getKey(), encode));
                buff.append('=');
                buff.append(URLEncoder.encode(entry.getValue(), encode));
                buff.append('&');
            }

            return buff.toString().getBytes(encode);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("不支持的编码格式: " + encode, e);
        }
    }

    @Keep
    public native byte[] PKCS7DecryptWithPINNative(String certId, String pin, String decodeKey, String cipher);

    @Keep
    public native String PKCS7GetC1WithEnvelopeNative(String keyId, String envelope);

    @Keep
    public native byte[] cryptoEncryptWithDekNative(String keyId, String pin, int algorithm, int type, int mode, boolean padding, String seedStr, byte[] seed);

    @Keep
    public native byte[] cryptoHmacWithDekNative(String keyId, String pin, String seed, String seedStr, byte[] bytes);

    public native boolean deleteHomoP10KeyNative(String keyId, String pin);

    @Keep
    public native String doDecryptForServerNative(String keyId, String pin, String cipher);

    public native String doSignForServerNative(String keyId, String pin, String data, String algorithm);

    @Keep
    public native byte[] genSM2P10RequestInfoNative(String keyId, String subject, boolean isHome);

    public native String[] genHomoP10PubKeyNative(String keyId, String pin);

    public native boolean importHomoEncCertNative(String appContext, String keyId, String pin, String algorithm, String seedStr, byte[] seedCert);

    public native boolean importHomoSignCertNative(String appContext, String keyId, String pin, String commandCertPK, String clientCert);

    @Keep
    public native String makeSM2P10Native(byte[] subject, String pin);

    public native String setServerKeyNative(String keyId, String sessionId, String pin);

    public native String signFinalNative(String param, String keyId, long hKey, String pin, byte[] message, String sessionId, boolean homo);

    public native byte[][] signHashInitNative(long hKey, byte[] buff);

    public native byte[][] signPlainInitNative(long hKey, byte[] buff, String pin);

    public native byte[] decryptCipherNative(String keyId, String pin, String secKey, String data, byte[] cipher);

    public native long createHomoKeyNative(int keyType);

    public native void deleteHomoKeyNative(long hKey);
}
