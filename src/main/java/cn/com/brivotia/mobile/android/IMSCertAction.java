/*
 * Builds request parameter maps for the certificate server and turns its JSON replies into Result
 * objects, using native certificate, collaborative-signing (Jointer) and envelope routines.
 * Collaborative issuance runs in steps: buildPubKeyParams, then buildCollabP10Params with the
 * public-key reply, then buildCollabSignParams with the next reply, then importCollabCert. Values
 * made in one step (key labels, server key, signing session, request info) are saved with put on
 * this instance and read back with get later, so the same instance must be used and the steps
 * called in that order. Plain and paired certificates use buildCertRequestParams and then
 * importDoubleCertResult. Builders signal failure by calling setResult and returning null, while
 * importers return the Result itself.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 IMS密码服务提供商，证书相关的请求
 <p>包含协同，双证，归档证书</p>
 */
public class IMSCertAction extends IMSAction{

    /**
     * Shared across the collaborative steps, so the labels and sessions it produces in one call
     * are still valid when a later step uses them.
     */
    private Jointer jointer = new Jointer();
    /**
     * Local certificate store used for existence checks, P10 generation, import, PIN handling and
     * SM2 encryption.
     */
    private InfosecCert cert = new InfosecCert();

    public IMSCertAction(Context context){
        super(context);
    }


    /**
     构造协同P10请求服务需要的参数
     @param username 用户名
     @param pin 用户密码
     @param code 绑定激活码
     @param loginReq 登录认证码
     @param json 获取服务器公钥返回的json
     @return 请求需要的参数，失败返回null
     */
    public Map<String, String> buildCollabP10Params(@NonNull String username, @NonNull String pin, @NonNull String code, @NonNull String loginReq, JSONObject json){
        // Only username and pin are required; an empty code or loginReq is not an error and is
        // simply left out of the parameters.
        if (TextUtils.isEmpty(username)||TextUtils.isEmpty(pin)){
            IMSSdk.mLogger.log(Level.SEVERE,"協同P10失败:参数不合法",new String[]{username});
            setResult(new Result("IE1013"));
            return null;
        }
        try {
            // Subject is username@deviceId; when a BASE_DN preference is set it becomes "CN=" plus
            // that plus "," plus the base DN. For example, user "u1" on device "D1" with BASE_DN
            // "O=X" gives "CN=u1@D1,O=X", and with no BASE_DN it stays "u1@D1" without the "CN="
            // prefix.
            String cn = username.concat("@").concat(DeviceInfo.getDeviceId(IMSSdk.mContext));
            String baseDn = getPreferences().getString("BASE_DN", null);
            if (!TextUtils.isEmpty(baseDn))
                cn = "CN=" + cn.concat(",").concat(baseDn);
            // When the server builds the P10, the client only sends its public key half, and json
            // is neither checked nor read.
            if (isGenP10ByServer()) {
                // A null server key means only the label (arr[0]) and the client public part
                // (arr[1]) are used. The label is kept for buildCollabSignParams and
                // importCollabCert.
                String[] arr = jointer.genHomoP10PubKeyNative(pin, null);
                String label = arr[0];
                String cpub = arr[1];
                this.put("PUB_KEY_LABEL", label);
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("cpub", cpub);
                if(!TextUtils.isEmpty(code))
                    params.put("code", code);
                if(!TextUtils.isEmpty(loginReq))
                    params.put("loginReq", loginReq);
                params.put("deviceName", IMSAction.getBrandModel());
                // num is an OTP computed with the current time in seconds and the seed stored
                // under "<username>_COLLABORATIVE_OTP_SEED".
                params.put("num", new InfosecOTP().getOTP(username.concat("_").concat("COLLABORATIVE_OTP_SEED"), username, "GUOMI", System.currentTimeMillis()/1000, null, 6, 60));
                params.put("imei",DeviceInfo.getDeviceId(IMSSdk.mContext));
                return params;
            }
            // In the client-side P10 path, a successful server reply carrying the server public
            // key is required before any key work starts.
            Result result = checkResponse(json);
            if (!TextUtils.equals("000000",result.getResultID())) {
                setResult(result);
                return null;
            }
            String serverPubKey = json.getString("publickey");
            // Both fields are read only so that a reply missing either one throws JSONException
            // and fails with IE1008.
            json.getString("algorithm");
            json.getString("keylength");
            // With a server key supplied, arr[2] is the combined public key that goes into the
            // P10. The label, server key and combined key are stored for the later steps.
            String[] arr = jointer.genHomoP10PubKeyNative(pin, serverPubKey);
            String label = arr[0];
            String cpub = arr[1];
            String finalPubKey = arr[2];
            this.put("PUB_KEY_LABEL", label);
            this.put("SERVER_PUB_KEY", serverPubKey);
            this.put("FINAL_PUB_KEY", finalPubKey);
            // Stays 0 unless collaborative mode is on; buildCollabSignParams deletes the key only
            // when this value is non-zero.
            long homoKeylabel = 0;
            if (isCollaborativeMode()){
                homoKeylabel = jointer.createHomoKeyNative(1024);
            }
            this.put("HOMO_KEY_LABEL", homoKeylabel);
            // The request info is stored because buildCollabSignParams later joins it with the
            // finished signature in makeSM2P10Native.
            byte[] plain = jointer.genSM2P10RequestInfoNative(cn, finalPubKey, false);
            this.put("P10_REQ_INFO", plain);
            // Signing init returns the session, which is kept for signFinalNative, and the
            // first-round data, which is sent to the server Base64-encoded without line breaks.
            byte[][] arr2 = jointer.signPlainInitNative(homoKeylabel, plain, finalPubKey);
            byte[] collaborateSession = arr2[0];
            byte[] initData = arr2[1];
            this.put("COLLABORATE_SESSION", collaborateSession);
            Map<String, String> params = new HashMap<>();
            if(!TextUtils.isEmpty(loginReq))
                params.put("loginReq", loginReq);
            params.put("username", username);
            params.put("initdata", Base64.encodeToString(initData, Base64.NO_WRAP));
            params.put("num", new InfosecOTP().getOTP(username.concat("_").concat("COLLABORATIVE_OTP_SEED"), username, "GUOMI", System.currentTimeMillis()/1000, null, 6, 60));
            params.put("imei",DeviceInfo.getDeviceId(IMSSdk.mContext));
            return params;
        }catch (JSONException e){
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE,"获取服务器公钥失败:JSON异常",e);
            setResult(new Result("IE1008"));
            return null;
        }
    }



    /**
     * 协同密钥服务发起初始化请求构造参数
     * <p>签名初始化前，获取服务器公钥
     * @param username 用户名
     * @param code 绑定激活码
     * @param loginReq 登录认证码
     * @return 返回请求需要的参数
     */
    public Map<String, String> buildPubKeyParams(@NonNull String username,@NonNull String code,@NonNull String loginReq){
        // Fails with IE1013 when the username is empty or the SDK is not configured for
        // collaborative keys.
        if(TextUtils.isEmpty(username)||(!isCollaborative())){
            IMSSdk.mLogger.log(Level.SEVERE,"获取服务器公钥失败:参数不合法",new String[]{username});
            setResult(new Result("IE1013"));
            return null;
        }
        String certAlgorithm = getCertAlgorithm();
        // RSA algorithms are refused (IE1047) because this flow builds SM2 requests. Only a
        // trailing "rsa" or "RSA" matches, so a mixed case such as "Rsa" passes.
        if (certAlgorithm.endsWith("rsa")|| certAlgorithm.endsWith("RSA")){
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:错误的算法", new String[]{username,certAlgorithm});
            setResult(new Result("IE1047"));
            return null;
        }
        String deviceId = DeviceInfo.getDeviceId(IMSSdk.mContext);
        final Map<String,String> params = new HashMap<>();
        params.put("username",username);
        // isnew is "0" when a certificate for this user already exists locally, and "1" otherwise.
        params.put("isnew", isCertExist(username)?"0":"1");
        params.put("imei",deviceId);
        if(!TextUtils.isEmpty(code))
            params.put("code", code);
        if(!TextUtils.isEmpty(loginReq))
            params.put("loginReq", loginReq);
        params.put("deviceName", IMSAction.getBrandModel());
        return params;
    }



    /**
     * 导入协同证书
     *
     * @param userName 用户名称
     * @param pin      证书密码
     */
    public Result importCollabCert(@NonNull String userName,@NonNull String pin,JSONObject json) {
        // Unlike the builders, failures here are returned as the Result itself rather than passed
        // to setResult.
        try {
            Result result = checkResponse(json);
            if (!TextUtils.equals("000000",result.getResultID())) {
                return result;
            }
            // Both values were stored by earlier steps: the label by buildCollabP10Params, and the
            // server key by buildCollabP10Params or, in the server-P10 path, by
            // buildCollabSignParams.
            String pubKeyLabel = (String) this.get("PUB_KEY_LABEL");
            String serverPubKey = (String) this.get("SERVER_PUB_KEY");

            boolean flag = false;
            // The encryption certificate is imported only when the reply contains p7dataenc and
            // paired mode is configured; otherwise only the signing certificate from p7b is
            // imported.
            if (!(json.has("p7dataenc") && isPairedCert())) {
                String p7b = json.getString("p7b");
                flag = jointer.importHomoSignCertNative(p7b, userName, pin, pubKeyLabel, serverPubKey);
            } else {
                String p7b = json.getString("p7b");
                String p7dataenc = json.getString("p7dataenc");
                String encPrivateKey = json.getString("encprivatekey");
                String tempUKey = json.getString("tempukey");
                String cData = json.getString("cdata");
                flag = jointer.importHomoSignCertNative(p7b, userName, pin, pubKeyLabel, serverPubKey);
                if (!flag) {
                    IMSSdk.mLogger.log(Level.SEVERE,"协同证书失败:导入协同签名证书失败",new String[]{p7b,p7dataenc,tempUKey,cData});
                    return new Result("IE1003","导入协同签名证书失败");
                }
                // cdata is decrypted using the decoded tempukey, and the result is passed with the
                // encrypted private key to import the encryption certificate under the same label
                // and PIN.
                byte[] decipher = jointer.decryptCipherNative(userName, pubKeyLabel, pin, cData, Base64.decode(tempUKey, Base64.NO_WRAP));
                flag = jointer.importHomoEncCertNative(userName, pubKeyLabel, pin, p7dataenc, encPrivateKey, decipher);
                if (!flag) {
                    IMSSdk.mLogger.log(Level.SEVERE,"协同证书失败:导入协同加密证书失败",new String[]{p7b,p7dataenc,tempUKey,cData});
                    return new Result("IE1003","导入协同加密证书失败");
                }
            }
            // On success the Result carries the server's own resultcode rather than a fixed code;
            // a failed single import gives IE1003.
            return new Result(flag ? json.getString("resultcode"): "IE1003");
        }catch (JSONException e){
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE,"协同证书失败:JSON异常",e);
            return new Result("IE1008",json.toString());
        }
    }



    /**
     * 获取加密证书
     * @param json 发出请求返回的json数据
     */
    public Result fetchEncryptCert(JSONObject json) {
        try {
            Result result = checkResponse(json);
            if (!TextUtils.equals("000000",result.getResultID()))
                return result;
            // On success the encryption certificate string is returned in the result description.
            result.setResultDesc(json.getString("encCert"));
            return result;
        }catch (JSONException e){
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE,"获取服务器加密证书:JSON异常",e);
            return new Result("IE1008",json.toString());
        }
    }

    /**
     * 获取证书状态
     * @param json 服务器返回的数据
     */
    public Result fetchCertState(JSONObject json) {
        try {
            Result result = checkResponse(json);
            if (!TextUtils.equals("000000",result.getResultID()))
                return result;
            int anInt = json.getInt("certstate");
            // certstate 1, 3, 4 and 6 map to IE1022, IE1023, IE1024 and IE1025. Any other value,
            // for example 2, keeps the successful result from checkResponse.
            switch (anInt){
                case 1:
                    result = new Result("IE1022");
                    break;
                case 3:
                    result = new Result("IE1023");
                    break;
                case 4:
                    result = new Result("IE1024");
                    break;
                case 6:
                    result = new Result("IE1025");
                    break;
            }
            return result;
        }catch (JSONException e){
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE,"获取状态失败:JSON异常",e);
            return new Result("IE1008",json.toString());
        }
    }

    /**
     * 清除证书数据，要在不用证书的时候清除
     */
    public boolean clearCertData(@NonNull String userName){
        return cert.clearData(userName);
    }


    /**
     * 删除该用户的证书
     * @param userName 用户名
     */
    public boolean deleteCert(@NonNull String userName)  {
        // Returns false for an empty name or when no certificate exists, without calling the
        // native delete.
        boolean flag = false;
        if (TextUtils.isEmpty(userName))
            return flag;
        if (isCertExist(userName))
            flag = cert.deleteCertNative(userName);
        return flag;
    }


    /**
     * 获取公钥
     *
     * @return 返回用户的公钥
     */
    public String getPublicKey(@NonNull String userName) {
        return cert.getPublicKey(userName);
    }

    /**
     * 获取证书文件
     * @param userName 用户名
     * @return base64编码的证书
     */
    public String getCertificate(@NonNull String userName) {
        // Returns the DER encoding Base64-encoded without line breaks, or null when there is no
        // certificate or encoding fails.
        try {
            X509Certificate cert = this.cert.getCert(userName);
            if(null != cert){
                return Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取加密证书
     * @param userName 用户名
     * @return 返回加密证书
     */
    public String getEncryptCertificate(@NonNull String userName){
        return cert.getEncryptCertNative(userName);
    }

    /**
     * 通过证书获取公钥
     * @param userName 用户名
     * @return 返回与证书对应的公钥
     */
    public String getPublicKeyBase64(@NonNull String userName){
        return Base64.encodeToString(cert.getPublicKeyByCert(userName), Base64.NO_WRAP);
    }

    //==========网络请求==========//
    //获取证书状态需要的参数
    public Map<String,String> buildCertStateParams(@NonNull String username){
        // Needs only the username and the device id.
        if (TextUtils.isEmpty(username)){
            IMSSdk.mLogger.log(Level.SEVERE,"获取状态失败:参数不合法",new String[]{username});
            setResult(new Result("IE1013"));
            return null;
        }
        final Map<String,String> params = new HashMap<>();
        params.put("username",username);
        params.put("imei",DeviceInfo.getDeviceId(IMSSdk.mContext));
        return params;
    }

    /**
     * 判断证书是否存在
     * @param userName 用户名称
     */
    public boolean isCertExist(@NonNull String userName) {
        return cert.checkCertExist(userName);
    }

    //用于获取加密证书需要的参数
    public Map<String,String> buildEncryptCertParams(@NonNull String dn){
        if(TextUtils.isEmpty(dn)){
            IMSSdk.mLogger.log(Level.SEVERE,"获取服务器加密证书:参数不合法",new String[]{dn});
            setResult(new Result("IE1013"));
            return null;
        }
        final Map<String,String> params = new HashMap<>();
        params.put("dn",dn);
        params.put("imei",DeviceInfo.getDeviceId(IMSSdk.mContext));
        return params;
    }

    /**
     * 构造协同证书签名请求需要的参数
     * @param userName 用户名
     * @param pin 用户密码
     * @param json 服务器返回的json
     * @return 请求需要的参数，失败返回null
     */
    public Map<String,String> buildCollabSignParams(@NonNull String userName,@NonNull String pin,JSONObject json){
        // Second collaborative round: json is the server's reply to the request built by
        // buildCollabP10Params.
        try {
            Result result = checkResponse(json);
            if (!TextUtils.equals("000000",result.getResultID())) {
                setResult(result);
                return null;
            }
            String pubKeyLabel = (String) this.get("PUB_KEY_LABEL");
            // In the server-P10 path the reply carries the server key (spub) and cdata. The client
            // computes its share with doSignForServerNative and sends it back with flag "1". spub
            // is stored for importCollabCert.
            if (isGenP10ByServer()) {
                String serverPubKey = json.getString("spub");
                this.put("SERVER_PUB_KEY", serverPubKey);
                String cData = json.getString("cdata");
                String pdata = jointer.doSignForServerNative(null, pubKeyLabel, pin, cData);
                final Map<String,String> params = new HashMap<>();
                params.put("username", userName);
                params.put("cdata", pdata);
                params.put("imei",DeviceInfo.getDeviceId(IMSSdk.mContext));
                params.put("flag","1");
                return params;
            }else {
                // Reads the values buildCollabP10Params stored, so that method must have run on
                // this instance in client-P10 mode first.
                long homoKeylabel = (long) this.get("HOMO_KEY_LABEL");
                byte[] collaborateSession = (byte[]) this.get("COLLABORATE_SESSION");
                byte[] plainDigest = (byte[]) this.get("P10_REQ_INFO");
                String finalPubKey = (String) this.get("FINAL_PUB_KEY");
                String data = json.getString("data");
                // Completes the two-party signature over the stored request info using the
                // server's data and the saved session.
                data = jointer.signFinalNative(null, pubKeyLabel, homoKeylabel, pin, collaborateSession, data, true);
                // The temporary key exists only in collaborative mode and is freed once the
                // signature is final.
                if (isCollaborativeMode()) {
                    if (0L != homoKeylabel) {
                        jointer.deleteHomoKeyNative(homoKeylabel);
                    }
                }
                // Builds the final P10 from the stored request info and the completed signature.
                String P10 = jointer.makeSM2P10Native(plainDigest, data);
                final Map<String,String> params = new HashMap<>();
                params.put("username", userName);
                params.put("p10", P10);
                params.put("imei",DeviceInfo.getDeviceId(IMSSdk.mContext));
                params.put("deviceName", IMSAction.getBrandModel());
                return params;
            }
        }catch (JSONException e){
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE,"协同P10失败:JSON异常",e);
            setResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * Passes back the native check code unchanged.
     */
    public int checkPin(@NonNull String username,@NonNull String pin){
        return cert.checkPINNative(username,pin);
    }


    /**
     * 外部签名之后制作数字信封
     * @param userName 用户名
     * @param sign 签名
     * @param certificate 证书
     * @return base64的信封
     */
    public String makeExternalEnvelope(@NonNull String userName,@NonNull String sign,@NonNull byte[] certificate) {
        return new InfosecSign().externalMakeEnvelopeNative(userName, sign, certificate);
    }

    /**
     * 通过PIN码申请证书
     *
     * @param userName   证书用户名
     * @param pin        证书用户密码
     */
    public Map<String,String> buildCertRequestParams(@NonNull final String userName,@NonNull final String pin){
        if(TextUtils.isEmpty(userName)||TextUtils.isEmpty(pin)){
            IMSSdk.mLogger.log(Level.SEVERE,"证书申请失败:参数不合法",new String[]{userName});
            setResult(new Result("IE1013"));
            return null;
        }
        String algorithm = getCertAlgorithm();
        int keyLength = getCertKeyLength();
        // Algorithm and key length come from configuration; an empty algorithm or a key length of
        // 0 counts as not configured and fails with IE1013.
        if(TextUtils.isEmpty(algorithm)||keyLength==0){
            IMSSdk.mLogger.log(Level.SEVERE,"证书申请失败:没有正确配置证书算法或者密钥长度",new String[]{userName,algorithm,String.valueOf(keyLength)});
            setResult(new Result("IE1013"));
            return null;
        }
        // Same subject rule as buildCollabP10Params: username@deviceId, with "CN=" and the BASE_DN
        // appended when that preference is set.
        String cn = userName.concat("@").concat(DeviceInfo.getDeviceId(IMSSdk.mContext));
        String baseDn = getPreferences().getString("BASE_DN", null);
        if (!TextUtils.isEmpty(baseDn))
            cn = "CN=" + cn.concat(",").concat(baseDn);
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        // In paired mode the native call returns the P10 at index 0 and a protection public key at
        // index 1. An empty P10 fails with IE1002.
        if (isPairedCert()) {
            String[] p10 = cert.createP10DoubleCert(cn, pin, algorithm, keyLength);
            if (TextUtils.isEmpty(p10[0])) {
                IMSSdk.mLogger.log(Level.SEVERE,"证书申请失败:生成P10失败",new String[]{userName,algorithm,String.valueOf(keyLength)});
                setResult(new Result("IE1002"));
                return null;
            }
            params.put("p10", p10[0]);
            params.put("protectionpubkey", p10[1]);
        } else {
            String p10 = cert.createP10Native(cn, pin, algorithm, keyLength, false);
            if (TextUtils.isEmpty(p10)) {
                IMSSdk.mLogger.log(Level.SEVERE,"证书申请失败:生成P10失败",new String[]{userName,algorithm,String.valueOf(keyLength)});
                setResult(new Result("IE1002"));
                return null;
            }
            params.put("p10", p10);
        }
        params.put("imei",DeviceInfo.getDeviceId(IMSSdk.mContext));
        return params;
    }

    /**
     * 导入证书 include:双证导入，单证导入
     * @param json 服务器返回的JSOSN
     * @return 导入结果
     */
    public Result importDoubleCertResult(@NonNull String username,@NonNull String pin,JSONObject json){
        try {
            Result result = checkResponse(json);
            if (!TextUtils.equals("000000",result.getResultID()))
                return result;

            boolean flag;
            // Uses the same choice as importCollabCert: the paired import with tempukey runs only
            // when p7dataenc is present and paired mode is on.
            if (!(json.has("p7dataenc") && isPairedCert())) {
                String p7b = json.getString("p7b");
                flag = cert.importCert(p7b, username);
            } else {
                String p7b = json.getString("p7b");
                String p7dataenc = json.getString("p7dataenc");
                String encPrivateKey = json.getString("encprivatekey");
                String tempUKey = json.getString("tempukey");
                flag = cert.importDoubleCert(p7b, p7dataenc, encPrivateKey, tempUKey, username, pin);
            }
            return new Result(flag ? json.getString("resultcode") : "IE1003");
        }catch (JSONException e){
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE,"证书申请失败:JSON异常",e);
            return new Result("IE1008",json.toString());
        }
    }

    public boolean changePin(@NonNull String username,@NonNull String oldPin,@NonNull String newPin){
        return cert.changePINNative(username,oldPin,newPin);
    }

    /**
     * 获取证书信息
     * @param cert 用户cert
     * @param info certinfo code
     * @return 证书信息
     */
    public String getCertInfo(@NonNull String cert,int info){
       // The parameter is a user name. Its Base64 certificate from getCertificate, which can be
       // null, is passed with the info code to the native parser.
       return this.cert.getCertInfoNative(getCertificate(cert),info);
    }


    /**
     * 制作数字信封
     * @param userName 用户名
     * @param certAlgorithm 证书算法
     * @param senderSign 发送方签名
     * @param senderSignType 发送方签名类型
     * @return 数字信封
     */
    public String makeEnvelope(@NonNull String userName,@NonNull String certAlgorithm,@NonNull byte[] senderSign,@NonNull boolean senderSignType){
        return new InfosecSign().makeEnvelopeNative(userName,certAlgorithm,senderSign,senderSignType);
    }

    /**
     * 打开数字信封
     * @param oroginStr 数字签名
     * @return 信封内容
     */
    public byte[] openEnvelope(@NonNull String userName, @NonNull String certAlgorithm, @NonNull String oroginStr, @NonNull boolean senderSignType){
        return new InfosecSign().openEnvelopeNative(certAlgorithm,userName, oroginStr,senderSignType);
    }

    /**
     * 解开外部生成的信封
     * @param envelope 信封
     * @param pin 用户秘钥
     * @param senderPubKey 发送方公钥
     * @return 原文
     */
    public byte[] externalOpenEnvelope(@NonNull String userName,@NonNull String envelope,@NonNull String pin,@NonNull String senderPubKey) {
        return new InfosecSign().externalOpenEnvelopeNative(userName,envelope,pin,senderPubKey);
    }

    /**
     * SM2算法证书加密
     * @param userName 用户名
     * @param data 要加密的数据
     * @return 加密结果
     */
    public byte[] certEncryptData(@NonNull String userName,byte[] data){
        return cert.certEncryptDataNative(userName,data);
    }

    /**
     * SM2算法证书解密
     * @param pin 用户密码
     * @param userName 用户名
     * @param cipher 密文
     * @return 明文
     */
    public byte[] certDecryptCipher(@NonNull String pin,@NonNull String userName,byte[] cipher){
        return cert.certDecryptCipherNative(userName, pin,cipher,true);
    }

    /**
     * sm2对数据加密
     * @param certificate 加密证书
     * @param data 加密数据
     * @return 加密结果
     */
    public byte[] sm2EncryptData(byte[] certificate, byte[] data){
        return cert.sm2EncryptDataNative(certificate,data);
    }

    public String makeSignAndEnvelope(@NonNull String userName,@NonNull String certAlgorithm,@NonNull String pin, byte[] data, String oid,@NonNull String receiverPubKey){
        // In collaborative mode, a fresh Jointer bound to userName is handed to the native routine
        // so the signature is made jointly; otherwise the local key is used.
        if(isCollaborative()){
            Jointer jointer = new Jointer();
            jointer.setUser(userName);
            return new InfosecSign().makeXTSignAndEnvelopeNative(
                    certAlgorithm,
                    userName,
                    pin,
                    receiverPubKey,
                    data,
                    oid,
                    jointer);
        }else
            return new InfosecSign().makeSignAndEnvelopeNative(certAlgorithm,userName,pin,receiverPubKey,data,oid);
    }
}
