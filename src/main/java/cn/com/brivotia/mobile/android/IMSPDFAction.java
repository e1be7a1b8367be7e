package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSPDFAction extends IMSAction {

    private Jointer jointer;
    private IMSCertAction certAction;
    private IMSSignAction signAction;

    public IMSPDFAction(Context context) {
        super(context);
        certAction = new IMSCertAction(context);
        signAction = new IMSSignAction(context);
        jointer = new Jointer();
    }

    /**
     * Reads a local PDF fully into memory and returns upload fields with the file as Base64. It
     * returns null and sets a result on empty user, missing file, non-PDF extension, read error or
     * oversize content.
     */
    public Map<String, String> buildLocalPdfParams(@NonNull String str, @NonNull File file) {
        if (TextUtils.isEmpty(str)||!file.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:参数不合法", new String[]{str, file.getPath()});
            setResult(new Result("IE1013"));
            return null;
        }
        String str2 = null;
        try {
            // The path is URL-encoded first (a space as %20, not URLEncoder's '+') so that characters
            // such as spaces do not make the extension lookup come back empty. If encoding fails, the
            // extension stays null and the file is treated as not a PDF.
            str2 = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(file.getPath(), "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the file extension decides whether the file is a PDF. The content is not inspected.
        if (TextUtils.equals("application/pdf", MimeTypeMap.getSingleton().getMimeTypeFromExtension(str2))) {
            String str3 = null;
            try (FileInputStream fis = new FileInputStream(file)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] bArr = new byte[1024];
                while (true) {
                    int len = fis.read(bArr);
                    // A read count of 0 or less ends the loop, and everything collected so far is
                    // encoded as one Base64 string with no line breaks.
                    if (len <= 0) {
                        str3 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                        break;
                    }
                    baos.write(bArr, 0, len);
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:IO读写异常", e2);
                setResult(new Result("IE1015"));
                return null;
            }
            // size limit is configured in KB
            if (TextUtils.isEmpty(str3) || getPreferences().getLong("FILE_UPLOAD_PDF_SIZE", 0L) * 1024 < str3.length()) {
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:PDF文件过大", str3);
                setResult(new Result("IE1052"));
                return null;
            }
            Map<String, String> map = new HashMap<>();
            map.put("username", str);
            map.put("businesscode", "infosec");
            map.put("filename", file.getName());
            map.put("file", str3);
            return map;
        }
        IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:非PDF文件", new String[]{str, file.getPath()});
        setResult(new Result("IE1013"));
        return null;
    }

    /**
     * Signs the server-supplied "data" field locally with the user's certificate key. Fails with
     * null and a set result if any argument is empty, the response code is not "000000", or
     * signing yields nothing.
     */
    public Map<String, String> buildSignedPdfParams(@NonNull String str, @NonNull String str2, @NonNull String str3, JSONObject jSONObject) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2) || TextUtils.isEmpty(str3)) {
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", jSONObject);
            setResult(new Result("IE1013"));
            return null;
        }
        try {
            Result checkResponse = checkResponse(jSONObject);
            if (TextUtils.equals("000000", checkResponse.getResultID())) {
                X509Certificate x509Cert = new InfosecCert().getCert(str);
                String algorithm = x509Cert.getPublicKey().getAlgorithm();
                if (TextUtils.isEmpty(algorithm)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", str);
                    setResult(new Result("IE1047"));
                    return null;
                }
                Map<String, String> map = new HashMap<>();
                map.put("signalg", algorithm);
                map.put("random", str3);
                map.put("username", str);
                map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
                // A response without "data" throws JSONException, which returns null without
                // setting a new result.
                String string = jSONObject.getString("data");
                String encodeToString = null;
                try {
                    encodeToString = Base64.encodeToString(x509Cert.getEncoded(), Base64.NO_WRAP);
                } catch (CertificateEncodingException e) {
                    e.printStackTrace();
                }
                // When the certificate info contains SM3, the decoded data is signed with SM3
                // hashing. Otherwise the generic format signer is used.
                String certInfo = certAction.getCertInfo(str, 8);
                if (certInfo.contains("SM3") || certInfo.contains("sm3")) {
                    string = signAction.signHashWithFormat(str, str2, Base64.decode(string, Base64.NO_WRAP), 0, "SM3");
                } else {
                    string = signAction.signWithFormat(str, str2, Base64.decode(string, Base64.NO_WRAP), 0);
                }
                if (TextUtils.isEmpty(string)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:签名失败", checkResponse.getResultID());
                    setResult(new Result("IE1007"));
                    return null;
                }
                map.put("data", string);
                return map;
            }
            setResult(checkResponse);
            return null;
        } catch (JSONException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Same rules as buildSignedPdfParams, but the signature is produced by the native server-side
     * signer, and the "data" value is passed on still Base64-encoded.
     */
    public Map<String, String> buildServerSignParams(@NonNull String str, @NonNull String str2, @NonNull String str3, JSONObject jSONObject) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2) || TextUtils.isEmpty(str3)) {
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", jSONObject);
            setResult(new Result("IE1013"));
            return null;
        }
        try {
            Result checkResponse = checkResponse(jSONObject);
            if (TextUtils.equals("000000", checkResponse.getResultID())) {
                String algorithm = new InfosecCert().getCert(str).getPublicKey().getAlgorithm();
                if (TextUtils.isEmpty(algorithm)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", str);
                    setResult(new Result("IE1047"));
                    return null;
                }
                Map<String, String> map = new HashMap<>();
                map.put("signalg", algorithm);
                map.put("random", str3);
                map.put("username", str);
                map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
                String sigServerNative = jointer.doSignForServerNative(str, null, str2, jSONObject.getString("data"));
                if (TextUtils.isEmpty(sigServerNative)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:签名失败", checkResponse.getResultID());
                    setResult(new Result("IE1007"));
                    return null;
                }
                map.put("data", sigServerNative);
                return map;
            }
            setResult(checkResponse);
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects at least three '|'-separated fields and returns the second. For example, "a|b|c"
     * gives "b", while "a|b" is rejected with IE1013.
     */
    public String parseQrCodeData(String str) {
        if (TextUtils.isEmpty(str)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:参数不合法", new String[]{str});
            setResult(new Result("IE1013"));
            return null;
        }
        String[] split = str.split("\\|");
        if (split.length >= 3) {
            return split[1];
        }
        IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:二维码不合法", new String[]{str});
        setResult(new Result("IE1013"));
        return null;
    }

    /**
     * Only a "000000" response is replaced by a result holding the "random" field. Any other
     * checked result is returned unchanged.
     */
    public Result parseRandomResult(JSONObject jSONObject) {
        try {
            Result checkResponse = checkResponse(jSONObject);
            if (TextUtils.equals("000000", checkResponse.getResultID())) {
                checkResponse = new Result(jSONObject.getString("resultcode"), jSONObject.getString("random"));
            }
            return checkResponse;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:JSON异常", e);
            return new Result("IE1008", jSONObject.toString());
        }
    }

    public Result parseStamperResult(JSONObject jSONObject) {
        try {
            Result checkResponse = checkResponse(jSONObject);
            if (TextUtils.equals("000000", checkResponse.getResultID())) {
                checkResponse = new Result(jSONObject.getString("resultcode"), jSONObject.getString("stamperImg"));
            }
            return checkResponse;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:JSON异常", e);
            return new Result("IE1008", jSONObject.toString());
        }
    }

    /**
     * The returned JSON joins the host and the server's "url" with no separator added, so the
     * server value must supply its own leading path separator.
     */
    public Result parseSignUrlResult(JSONObject jSONObject) {
        try {
            Result checkResponse = checkResponse(jSONObject);
            if (TextUtils.equals("000000", checkResponse.getResultID())) {
                String string = jSONObject.getString("url");
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("url", IMSSdk.networkInterface.getExactHost().concat(string));
                jSONObject2.put("fileHash", jSONObject.getString("fileHash"));
                jSONObject2.put("random", jSONObject.getString("random"));
                checkResponse = new Result(jSONObject.getString("resultcode"), jSONObject2.toString());
            }
            return checkResponse;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON异常", e);
            return new Result("IE1008", jSONObject.toString());
        }
    }

    public Result parseStampDownloadResult(JSONObject jSONObject) {
        return parseResponse(jSONObject);
    }

    public Result parseStampUploadResult(JSONObject jSONObject) {
        return parseResponse(jSONObject);
    }

    public Result parsePdfUrlResult(JSONObject jSONObject) {
        try {
            Result checkResponse = checkResponse(jSONObject);
            if (TextUtils.equals("000000", checkResponse.getResultID())) {
                String string = jSONObject.getString("pdfurl");
                JSONObject jSONObject2 = new JSONObject();
                // Unlike parseSignUrlResult, "/MAuthServer/" is inserted between the host and the
                // relative "pdfurl".
                jSONObject2.put("url", IMSSdk.networkInterface.getExactHost().concat("/MAuthServer/").concat(string));
                jSONObject2.put("fileHash", jSONObject.getString("fileHash"));
                // "random" is optional in this response and is copied only when present, while
                // "fileHash" is required.
                if (jSONObject.has("random")) {
                    jSONObject2.put("random", jSONObject.optString("random"));
                }
                checkResponse = new Result(jSONObject.getString("resultcode"), jSONObject2.toString());
            }
            return checkResponse;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取URL失败:JSON异常", e);
            return new Result("IE1008", jSONObject.toString());
        }
    }

    public Map<String, String> buildUrlParams(@NonNull String str, @NonNull String str2) {
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2)) {
            Map<String, String> map = new HashMap<>();
            map.put("username", str);
            // The username is sent both as "username" and as "companyid".
            map.put("companyid", str);
            map.put("random", str2);
            map.put("business", "infosec");
            return map;
        }
        IMSSdk.mLogger.log(Level.SEVERE, "获取URL失败:参数不合法", new String[]{str, str2});
        setResult(new Result("IE1013"));
        return null;
    }

    /**
     * Same reading and size rules as buildLocalPdfParams, but the extension is taken from the raw
     * path without URL encoding. "filelength" is the Base64 length, not the byte count.
     */
    public Map<String, String> buildPdfHexParams(String str, File file) {
        if (TextUtils.isEmpty(str) || !file.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:参数不合法", new String[]{str, file.getPath()});
            setResult(new Result("IE1013"));
            return null;
        } else if (TextUtils.equals("application/pdf", MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.encode(file.getPath()))))) {
            String str3 = null;
            try (FileInputStream fis = new FileInputStream(file)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] bArr = new byte[1024];
                while (true) {
                    int len = fis.read(bArr);
                    if (len <= 0) {
                        str3 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                        break;
                    }
                    baos.write(bArr, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:IO读写异常", e);
                setResult(new Result("IE1015"));
                return null;
            }
            // Same KB limit as buildLocalPdfParams, applied to the Base64 length. An unset limit
            // of 0 rejects every file.
            if (TextUtils.isEmpty(str3) || getPreferences().getLong("FILE_UPLOAD_PDF_SIZE", 0L) * 1024 < str3.length()) {
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:PDF文件过大", str3);
                setResult(new Result("IE1052"));
                return null;
            }
            Map<String, String> map = new HashMap<>();
            map.put("signedpdfinhex", str3);
            map.put("filelength", String.valueOf(str3.length()));
            return map;
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:非PDF文件", new String[]{str, file.getPath()});
            setResult(new Result("IE1013"));
            return null;
        }
    }

    /**
     * Returns the image as one Base64 string, or null with IE1032 when the file is missing or
     * unreadable, and IE1051 when it is too large.
     */
    public String encodeSealImage(@NonNull File imgFile) {
        if (imgFile == null || !imgFile.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片不存在", "");
            setResult(new Result("IE1032"));
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(imgFile);
            byte[] bs = new byte[2048];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = 0;
            while ((len = fis.read(bs)) > 0) {
                baos.write(bs, 0, len);
            }

            fis.close();
            String str = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

            // The seal limit is an int preference in KB, compared with the Base64 length. Example:
            // 100 allows 102400 characters. An unset limit of 0 rejects every image.
            if (getPreferences().getInt("NETSEAL_IMAGE_SIZE", 0) * 1024 < str.length()) {
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片过大", str);
                setResult(new Result("IE1051"));
                return null;
            }

            return str;
        } catch (IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片解析失败", e);
            setResult(new Result("IE1032"));
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The stamp type must be in 0..4, and the certificate for the user must already exist,
     * otherwise the result is IE1005. An empty company name is left out of the request.
     */
    public Map<String, String> buildStampUploadParams(@NonNull String str, @NonNull String str2, @NonNull String str3, int i, @NonNull String str4) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2) || TextUtils.isEmpty(str3) || i < 0 || i > 4) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传签章失败:参数不合法", new String[]{str, str2, str3, String.valueOf(i)});
            setResult(new Result("IE1013"));
            return null;
        } else if (certAction.isCertExist(str)) {
            String certificate = certAction.getCertificate(str);
            Map<String, String> map = new HashMap<>();
            map.put("username", str);
            if (!TextUtils.isEmpty(str4)) {
                map.put("companyname", str4);
            }
            map.put("cert", certificate);
            map.put("picdata", str2);
            // 0 omits "stampertype", and 1..4 become "001".."004".
            if (i != 0) {
                map.put("stampertype", "00".concat(String.valueOf(i)));
            }
            map.put("picsignature", str3);
            map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
            return map;
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "上传签章失败:证书不存在", new String[]{str, str2, str3, String.valueOf(i)});
            setResult(new Result("IE1005"));
            return null;
        }
    }

    /**
     * Download needs a stamp type in 0..4 and an existing certificate. The certificate info at
     * index 0 is sent as "identification".
     */
    public Map<String, String> buildStampDownloadParams(@NonNull String str, int i) {
        if (TextUtils.isEmpty(str) || i < 0 || i > 4) {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:参数不合法", new String[]{str});
            setResult(new Result("IE1013"));
            return null;
        } else if (certAction.isCertExist(str)) {
            String certInfo = certAction.getCertInfo(str, 0);
            Map<String, String> map = new HashMap<>();
            map.put("username", str);
            map.put("identification", certInfo);
            // 0 omits "stampertype", and 1..4 become "001".."004".
            if (i != 0) {
                map.put("stampertype", "00".concat(String.valueOf(i)));
            }
            return map;
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:证书不存在", new String[]{str});
            setResult(new Result("IE1005"));
            return null;
        }
    }

    public Map<String, String> buildDigestParams(@NonNull String str, @NonNull String str2, int i, @NonNull String str3, int i2, Rect rect, @NonNull String str4) {
        // The rectangle must have top strictly greater than bottom and right strictly greater than
        // left, so a zero-height or zero-width area is rejected, as is a page number of 0 or
        // below. The stamp type must be in 0..4.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2) || TextUtils.isEmpty(str3) || TextUtils.isEmpty(str4) || i < 0 || i > 4 || i2 <= 0 || rect == null || rect.top - rect.bottom <= 0 || rect.right - rect.left <= 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:参数不合法", new String[]{str, str2, String.valueOf(i2), str4});
            setResult(new Result("IE1013"));
            return null;
        } else if (certAction.isCertExist(str)) {
            X509Certificate x509Cert = new InfosecCert().getCert(str);
            String sigAlgName = x509Cert.getSigAlgName();
            // RSA certificates use the digest part of e.g. "SHA256withRSA", everything else SM3
            String str5 = "SM3";
            if (!TextUtils.isEmpty(sigAlgName) && (sigAlgName.endsWith("RSA") || sigAlgName.endsWith("rsa"))) {
                // For "SHA256withRSA" this yields "SHA256". Any signature algorithm name not
                // ending in RSA or rsa, including a null or empty one, keeps "SM3".
                str5 = sigAlgName.split("with")[0];
            }
            String encodeToString = null;
            try {
                encodeToString = Base64.encodeToString(x509Cert.getEncoded(), Base64.NO_WRAP);
            } catch (CertificateEncodingException e) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:无法解析证书", x509Cert.getSubjectDN());
                setResult(new Result("IE1013"));
                e.printStackTrace();
            }
            // A certificate that cannot be encoded has already set IE1013 in the catch above, so
            // returning null here keeps that result.
            if (TextUtils.isEmpty(encodeToString)) {
                return null;
            }

            Map<String, String> map = new HashMap<>();
            map.put("digestalg", str5);
            map.put("random", str2);
            map.put("cert", encodeToString);
            map.put("fileHash", str3);
            map.put("reason", str4);
            // position as left@bottom@right@top
            map.put("pos", String.valueOf(rect.left).concat("@").concat(String.valueOf(rect.bottom)).concat("@").concat(String.valueOf(rect.right)).concat("@").concat(String.valueOf(rect.top)));
            map.put("username", str);
            map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
            map.put("page", String.valueOf(i2));
            map.put("companyid", str);
            // A stamp type of 0 leaves "stampertype" out of the request. Types 1..4 are sent as
            // "001".."004".
            if (i != 0) {
                map.put("stampertype", "00".concat(String.valueOf(i)));
            }
            return map;
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:证书不存在", new String[]{str, str2, String.valueOf(i2), str4});
            setResult(new Result("IE1005"));
            return null;
        }
    }

    /**
     * First half of the collaborative signature. It must succeed on this same object before
     * buildHomoFinalParams, which reads HOMO_KEY_LABEL and COLLABORATE_SESSION stored here. The
     * username is not checked for emptiness here.
     */
    public Map<String, String> buildHomoInitParams(@NonNull String str, JSONObject jSONObject) {
        try {
            Result checkResponse = checkResponse(jSONObject);
            if (TextUtils.equals("000000", checkResponse.getResultID())) {
                if (TextUtils.isEmpty(new InfosecCert().getCert(str).getPublicKey().getAlgorithm())) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", str);
                    setResult(new Result("IE1047"));
                    return null;
                }
                Map<String, String> hashMap = new HashMap<>();
                String string = jSONObject.getString("data");
                // A homomorphic key is created only in collaborative mode. Otherwise the handle is
                // 0, and buildHomoFinalParams uses that 0 to skip deletion.
                long createHomoKeyNative = isCollaborativeMode() ? jointer.createHomoKeyNative(1024) : 0;
                // key handle and session are kept for buildHomoFinalParams
                put("HOMO_KEY_LABEL", createHomoKeyNative);
                // The init call returns two byte arrays. Index 0 is the session kept locally for
                // the final step, and index 1 is the init data sent to the server.
                byte[][] signHashInitNative = jointer.signHashInitNative(createHomoKeyNative, Base64.decode(string, Base64.NO_WRAP));
                byte[] bs = signHashInitNative[0];
                byte[] bs2 = signHashInitNative[1];
                put("COLLABORATE_SESSION", bs);
                hashMap.put("username", str);
                hashMap.put("initdata", Base64.encodeToString(bs2, Base64.NO_WRAP));
                hashMap.put("num", new InfosecOTP().getOTP(str.concat("_").concat("COLLABORATIVE_OTP_SEED"), str, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60));
                hashMap.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
                return hashMap;
            }
            setResult(checkResponse);
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON解析失败", jSONObject);
            setResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * Second half of the collaborative signature, using the key handle and session stored by
     * buildHomoInitParams. The random value is echoed back to the server unchanged.
     */
    public Map<String, String> buildHomoFinalParams(@NonNull String str, @NonNull String str2, @NonNull String str3, JSONObject jSONObject) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2) || TextUtils.isEmpty(str3)) {
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", jSONObject);
            setResult(new Result("IE1013"));
            return null;
        }

        try {
            Result checkResponse = checkResponse(jSONObject);
            if (TextUtils.equals("000000", checkResponse.getResultID())) {
                // This cast expects the value stored by buildHomoInitParams to be a Long handle.
                long longValue = ((Long) get("HOMO_KEY_LABEL")).longValue();
                byte[] bs = (byte[]) get("COLLABORATE_SESSION");
                String string = jSONObject.getString("data");

                String str4 = jointer.signFinalNative(str, null, longValue, str2, bs, string, true);


                // The key is deleted before the result is checked, so it is released even when
                // combining the signature fails. Handle 0 means no key was created.
                if (isCollaborativeMode() && 0 != longValue) {
                    jointer.deleteHomoKeyNative(longValue);
                }

                if (TextUtils.isEmpty(str4)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:合成签名失败", new String[]{str, str2, String.valueOf(longValue), String.valueOf(bs), str3});
                    setResult(new Result("IE1048"));
                    return null;
                }

                // The certificate algorithm is read only after the native key has been released,
                // so this early return does not leave a key behind.
                String algorithm = new InfosecCert().getCert(str).getPublicKey().getAlgorithm();

                if (TextUtils.isEmpty(algorithm)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", str);
                    setResult(new Result("IE1047"));
                    return null;
                }

                Map<String, String> map = new HashMap<>();

                map.put("signalg", algorithm);
                map.put("random", str3);
                map.put("username", str);
                map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
                map.put("data", str4);

                return map;
            }
            setResult(checkResponse);
            return null;
        } catch (JSONException e2) {
            e2.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON解析失败", jSONObject);
            setResult(new Result("IE1008"));
            return null;
        }
    }
}
