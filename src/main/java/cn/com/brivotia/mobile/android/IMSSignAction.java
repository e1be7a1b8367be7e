/*
 * Builds SM2/OTP-based signing requests and turns server or local results into signature text, for
 * two paths: a two-phase collaborative signature and a local signature. startCollaborativeSign
 * prepares a native signing session and stores its homomorphic key handle and session label with
 * put. completeCollaborativeSign later reads them back with get and combines them with the
 * server's share into a final signature. Both paths can wrap the raw signature as attached or
 * detached output with the user's certificate. The verify-parameter builders and verify methods
 * either shape server verification requests or check signed text locally.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.util.DeviceInfo;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSSignAction extends IMSAction{

    private InfosecSign infosecSign = new InfosecSign();

    private InfosecCert infosecCert = new InfosecCert();

    /**
     * Native helper shared by both phases of the collaborative signature, so the key handle it
     * creates in the first phase is used again in the second.
     */
    private Jointer jointer = new Jointer();

    public IMSSignAction(Context context) {
        super(context);
    }

    /**
     * Returns the request map for the server half of a collaborative signature, or null after
     * recording IE1013 when the id is empty or src is null. Must run before
     * completeCollaborativeSign on the same action, because that method reads the two values
     * stored here.
     */
    public Map<String, String> startCollaborativeSign(@NonNull String uniqueID, byte[] src, boolean hashface){
        if(TextUtils.isEmpty(uniqueID) || null == src){
            IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:参数不合法", new String[]{uniqueID, src == null ? null : new String(src)});
            setResult(new Result("IE1013"));
            return null;
        }
        // Stays 0 outside collaborative mode; the completion step uses 0 to skip deleting a key
        // that was never created.
        long hKey = 0;
        if (isCollaborativeMode()) {
            hKey = jointer.createHomoKeyNative(1024);
        }
        // Kept so completeCollaborativeSign can pass the same key handle to signFinalNative and
        // then release it.
        put("HOMO_KEY_LABEL", hKey);
        InfosecCert cert = new InfosecCert();
        IMSCertAction certAction = new IMSCertAction(context);
        String certificate = certAction.getCertificate(uniqueID);
        byte[] publicKey = cert.getPublicKeyWithCertNative(certificate);
        String pubKey = Base64.encodeToString(publicKey, Base64.NO_WRAP);
        byte[][] resultArray;
        if (hashface) {
            // With hashface true, src is treated as a ready digest; otherwise the plain data is
            // sent with the certificate's Base64 public key, which the hash path does not take.
            resultArray = jointer.signHashInitNative(hKey, src);
        } else {
            resultArray = jointer.signPlainInitNative(hKey, src, pubKey);
        }
        // Element 0 is the session label kept locally for the final step; element 1 is the init
        // data sent to the server.
        byte[] uniqueLabel = resultArray[0];
        byte[] initData = resultArray[1];
        put("COLLABORATE_SESSION", uniqueLabel);
        Map<String, String> map = new HashMap<>();
        map.put("username", uniqueID);
        map.put("initdata", Base64.encodeToString(initData, Base64.NO_WRAP));
        InfosecOTP infosecOTP = new InfosecOTP();
        // The OTP seed is looked up by id plus a fixed suffix, so id "u1" reads seed
        // "u1_COLLABORATIVE_OTP_SEED"; the code is 6 digits over a 60-unit step, with the current
        // time in seconds.
        String seedFlag = uniqueID + "_" + "COLLABORATIVE_OTP_SEED";
        String otp = infosecOTP.getOTP(seedFlag, uniqueID, "GUOMI", System.currentTimeMillis() / 1000,
                null, 6, 60);
        map.put("num", otp);
        map.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        return map;
    }

    /**
     * Second phase: signType 1 wraps the result as attached, 2 as detached, and any other value
     * returns the raw signature string.
     */
    public Result completeCollaborativeSign(@NonNull String uniqueID, @NonNull String keyLabel, byte[] src, int signType, JSONObject data){
        try {
            Result result = checkResponse(data);
            // A non-success server response is passed through unchanged, before any stored session
            // value is read.
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // Unboxing this cast needs startCollaborativeSign to have stored a value first.
            long hKey = (Long) get("HOMO_KEY_LABEL");
            byte[] uniqueLabel = (byte[]) get("COLLABORATE_SESSION");
            String sigComponent = data.getString("data");
            String signed = jointer.signFinalNative(uniqueID, null, hKey, keyLabel, uniqueLabel, sigComponent, true);
            // The homomorphic key is deleted after signFinalNative has used it, whether or not a
            // signature came back.
            if (isCollaborativeMode() && 0 != hKey) {
                jointer.deleteHomoKeyNative(hKey);
            }
            if (TextUtils.isEmpty(signed)) {
                IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:合成签名失败", new String[]{uniqueID, keyLabel,
                        String.valueOf(hKey), String.valueOf(uniqueLabel), String.valueOf(src), String.valueOf(signType)});
                return new Result("IE1007", "协同签名失败");
            } else {
                IMSCertAction certAction = new IMSCertAction(context);
                String certificate = certAction.getCertificate(uniqueID);
                String signedText;
                // The certificate is fetched again by id so the attached or detached wrapper
                // carries the signer's certificate.
                switch (signType) {
                    case 1:
                        signedText = infosecSign.makeAttachedSignNative(src, certificate, signed, null);
                        return new Result("000000", signedText);
                    case 2:
                        signedText = infosecSign.makeDetachedSignNative(certificate, signed, null);
                        return new Result("000000", signedText);
                    default:
                        return new Result("000000", signed);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:JSON异常", e);
            return new Result("IE1008", data.toString());
        }
    }

    /**
     * Signs src locally with the id and key label, then applies the same signType rule as the
     * collaborative path: 1 attached, 2 detached, otherwise raw.
     */
    public String signWithFormat(@NonNull String uniqueID, @NonNull String keyLabel, byte[] src, int signType){
        String signed = infosecSign.signNative(src, uniqueID, keyLabel, null);
        String signedText;
        IMSCertAction certAction = new IMSCertAction(context);
        String certificate = certAction.getCertificate(uniqueID);
        switch (signType) {
            case 1:
                signedText = infosecSign.makeAttachedSignNative(src, certificate, signed, null);
                break;
            case 2:
                signedText = infosecSign.makeDetachedSignNative(certificate, signed, null);
                break;
            default:
                signedText = signed;
        }
        return signedText;
    }

    /**
     * Same as signWithFormat, except src is signed as a hash with the given algorithm; the
     * attached form still embeds src itself.
     */
    public String signHashWithFormat(@NonNull String uniqueID, @NonNull String keyLabel, byte[] src, int signType, String algorithm){
        String signed = infosecSign.signHashNative(src, uniqueID, keyLabel, algorithm);
        String signedText;
        IMSCertAction certAction = new IMSCertAction(context);
        String certificate = certAction.getCertificate(uniqueID);
        switch (signType) {
            case 1:
                signedText = infosecSign.makeAttachedSignNative(src, certificate, signed, null);
                break;
            case 2:
                signedText = infosecSign.makeDetachedSignNative(certificate, signed, null);
                break;
            default:
                signedText = signed;
        }
        return signedText;
    }

    /**
     * Kept separate so callers handle sign responses through the shared parseResponse logic.
     */
    public Result handleSignResult(JSONObject data){
        return parseResponse(data);
    }

    /**
     * Returns null and records IE1013 when the signed text is empty; otherwise the map carries the
     * text and a fixed "EMP" tsatext value.
     */
    public Map<String, String> getAttachVerifyParams(@NonNull String signedText){
        if(TextUtils.isEmpty(signedText)){
            IMSSdk.mLogger.log(Level.SEVERE, "attach验签失败:参数不合法", new String[]{signedText});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("signedtext", signedText);
        map.put("tsatext", "EMP");
        return map;
    }

    /**
     * Both signed and plain text are required; identifier is optional and is only added as "cert"
     * when it is non-empty.
     */
    public Map<String, String> getRawVerifyParams(@NonNull String signedText, @NonNull String plainText, @NonNull String identifier){
        if(TextUtils.isEmpty(signedText) || TextUtils.isEmpty(plainText)){
            IMSSdk.mLogger.log(Level.SEVERE, "raw验签失败:参数不合法", new String[]{signedText, plainText});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("plaintext", plainText);
        map.put("signedtext", signedText);
        map.put("tsatext", "EMP");
        if(!TextUtils.isEmpty(identifier)){
            map.put("cert", identifier);
        }
        return map;
    }

    /**
     * Builds the same map as the raw case but never adds a certificate field.
     */
    public Map<String, String> getDetachVerifyParams(@NonNull String signedText, @NonNull String plainText){
        if(TextUtils.isEmpty(signedText) || TextUtils.isEmpty(plainText)){
            IMSSdk.mLogger.log(Level.SEVERE, "detach验签失败:参数不合法", new String[]{signedText, plainText});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("plaintext", plainText);
        map.put("signedtext", signedText);
        map.put("tsatext", "EMP");
        return map;
    }

    /**
     * raw验签
     */
    public boolean rawVerify(@NonNull String signedText, @NonNull byte[] plainText, @NonNull String uniqueID){
        // The stored certificate text for this id is passed along so the native check can verify
        // against it.
        String certPEM = infosecCert.getCertInfo(uniqueID, 8);
        return infosecSign.rawVerifyNative(plainText, uniqueID, signedText, certPEM);
    }

    public boolean detachedVerify(@NonNull String signedText, @NonNull byte[] plainText){
        // Success is judged only by whether the native call returns a non-empty string.
        String certPEM = infosecSign.detachedVerifyNative(plainText, signedText);
        return !TextUtils.isEmpty(certPEM);
    }

    public boolean attachedVerify(@NonNull String signedText){
        // True when the native call extracts non-empty source data from the attached signature.
        String srcData = infosecSign.attachedVerifyNative(signedText);
        return !TextUtils.isEmpty(srcData);
    }
}
