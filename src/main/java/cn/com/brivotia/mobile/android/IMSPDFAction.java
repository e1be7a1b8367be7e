/*
 * Builds request parameter maps for a PDF signing and stamping flow, and turns server JSON replies
 * into Result objects. Builders check their arguments, look up the user's certificate, and return
 * a map. On failure they store an error through setResult and return null, so callers must test
 * for null and then read the stored result. Parsers run checkResponse first and repack response
 * fields into a new Result only when its result ID is "000000". The two homo steps share state:
 * buildHomoInitParams saves a key handle and a session with put, and buildHomoFinalParams reads
 * them back with get, so init must run before final.
 */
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

    /**
     * Native bridge used for server-side signing and for the two-step homo signature; it is
     * created once per action and shared by those methods.
     */
    private Jointer jointer;
    /**
     * Supplies certificate existence checks, the encoded certificate and numbered certificate info
     * strings to the stamp, digest and signing builders.
     */
    private IMSCertAction certAction;
    /**
     * Performs the local signing used only by buildSignedPdfParams.
     */
    private IMSSignAction signAction;

    /**
     * All helpers are built eagerly, so every builder can use them without null checks.
     */
    public IMSPDFAction(Context context) {
        super(context);
        certAction = new IMSCertAction(context);
        signAction = new IMSSignAction(context);
        jointer = new Jointer();
    }

    /**
     * Reads a local PDF, Base64-encodes it with no line wraps and returns the upload fields
     * username, businesscode, filename and file. It returns null with IE1013 when the name is
     * empty, the file is missing or its extension does not map to application/pdf. It returns null
     * with IE1015 when reading fails, and with IE1052 when the encoded text is empty or over the
     * configured limit.
     */
    public Map<String, String> buildLocalPdfParams(@NonNull String userName, @NonNull File file) {
        if (TextUtils.isEmpty(userName)||!file.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:参数不合法", new String[]{userName, file.getPath()});
            setResult(new Result("IE1013"));
            return null;
        }
        String extension = null;
        try {
            // The path is URL-encoded first (a space as %20, not URLEncoder's '+') so that characters
            // such as spaces do not make the extension lookup come back empty. If encoding fails, the
            // extension stays null and the file is treated as not a PDF.
            extension = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(file.getPath(), "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the extension decides the type; the file's bytes are not inspected. A null
        // extension yields a null MIME type, which takes the non-PDF branch.
        if (TextUtils.equals("application/pdf", MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))) {
            String pdfBase64 = null;
            // Try-with-resources closes the stream on every path. The loop copies 1 KB chunks
            // until read returns -1 at end of file, then encodes everything collected in one step.
            try (FileInputStream fis = new FileInputStream(file)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int len = fis.read(buffer);
                    if (len <= 0) {
                        pdfBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                        break;
                    }
                    baos.write(buffer, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:IO读写异常", e);
                setResult(new Result("IE1015"));
                return null;
            }
            // size limit is configured in KB
            if (TextUtils.isEmpty(pdfBase64) || getPreferences().getLong("FILE_UPLOAD_PDF_SIZE", 0L) * 1024 < pdfBase64.length()) {
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:PDF文件过大", pdfBase64);
                setResult(new Result("IE1052"));
                return null;
            }
            Map<String, String> map = new HashMap<>();
            map.put("username", userName);
            map.put("businesscode", "infosec");
            map.put("filename", file.getName());
            map.put("file", pdfBase64);
            return map;
        }
        IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:非PDF文件", new String[]{userName, file.getPath()});
        setResult(new Result("IE1013"));
        return null;
    }

    /**
     * Second step of local signing. It runs on the server reply that carries the data to sign. It
     * reads the public key algorithm of the user's certificate, signs the Base64-decoded data
     * locally, and returns signalg, random, username, imei and data. It returns null with IE1013
     * for empty arguments, IE1047 for a missing algorithm and IE1007 for an empty signature. A
     * reply whose result ID is not "000000" is stored as the result, and a JSONException returns
     * null without setting any result.
     */
    public Map<String, String> buildSignedPdfParams(@NonNull String userName, @NonNull String pin, @NonNull String random, JSONObject response) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pin) || TextUtils.isEmpty(random)) {
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", response);
            setResult(new Result("IE1013"));
            return null;
        }
        try {
            Result result = checkResponse(response);
            if (TextUtils.equals("000000", result.getResultID())) {
                X509Certificate cert = new InfosecCert().getCert(userName);
                String algorithm = cert.getPublicKey().getAlgorithm();
                if (TextUtils.isEmpty(algorithm)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                    setResult(new Result("IE1047"));
                    return null;
                }
                Map<String, String> map = new HashMap<>();
                map.put("signalg", algorithm);
                map.put("random", random);
                map.put("username", userName);
                map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
                // A missing "data" field throws JSONException, which ends in the null return
                // below.
                String data = response.getString("data");
                String certBase64 = null;
                try {
                    certBase64 = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
                } catch (CertificateEncodingException e) {
                    e.printStackTrace();
                }
                // Certificate info item 8 is searched for "SM3" or "sm3". If either appears, the
                // decoded bytes are signed as a hash in SM3 format; otherwise signWithFormat signs
                // them directly.
                String certInfo = certAction.getCertInfo(userName, 8);
                if (certInfo.contains("SM3") || certInfo.contains("sm3")) {
                    data = signAction.signHashWithFormat(userName, pin, Base64.decode(data, Base64.NO_WRAP), 0, "SM3");
                } else {
                    data = signAction.signWithFormat(userName, pin, Base64.decode(data, Base64.NO_WRAP), 0);
                }
                if (TextUtils.isEmpty(data)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:签名失败", result.getResultID());
                    setResult(new Result("IE1007"));
                    return null;
                }
                map.put("data", data);
                return map;
            }
            setResult(result);
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same checks and result fields as buildSignedPdfParams, but the signature comes from the
     * native server-sign call instead of signAction. No certificate info lookup chooses the format
     * here.
     */
    public Map<String, String> buildServerSignParams(@NonNull String userName, @NonNull String pin, @NonNull String random, JSONObject response) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pin) || TextUtils.isEmpty(random)) {
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", response);
            setResult(new Result("IE1013"));
            return null;
        }
        try {
            Result result = checkResponse(response);
            if (TextUtils.equals("000000", result.getResultID())) {
                String algorithm = new InfosecCert().getCert(userName).getPublicKey().getAlgorithm();
                if (TextUtils.isEmpty(algorithm)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                    setResult(new Result("IE1047"));
                    return null;
                }
                Map<String, String> map = new HashMap<>();
                map.put("signalg", algorithm);
                map.put("random", random);
                map.put("username", userName);
                map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
                // Unlike the local path, the "data" string is passed still Base64-encoded, and
                // null is passed as the second argument.
                String signature = jointer.doSignForServerNative(userName, null, pin, response.getString("data"));
                if (TextUtils.isEmpty(signature)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:签名失败", result.getResultID());
                    setResult(new Result("IE1007"));
                    return null;
                }
                map.put("data", signature);
                return map;
            }
            setResult(result);
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits the QR text on '|' and returns the second field when at least three fields exist. For
     * example, "a|b|c" gives "b", while "a|b" gives null with IE1013. String.split drops trailing
     * empty strings, so "a|b|" also yields two fields and is rejected.
     */
    public String parseQrCodeData(String qrData) {
        if (TextUtils.isEmpty(qrData)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:参数不合法", new String[]{qrData});
            setResult(new Result("IE1013"));
            return null;
        }
        String[] fields = qrData.split("\\|");
        if (fields.length >= 3) {
            return fields[1];
        }
        IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:二维码不合法", new String[]{qrData});
        setResult(new Result("IE1013"));
        return null;
    }

    /**
     * On a "000000" reply, builds a Result from resultcode and random; any other reply is returned
     * as checkResponse produced it. A missing field gives IE1008 with the raw reply text, returned
     * directly instead of stored through setResult.
     */
    public Result parseRandomResult(JSONObject response) {
        try {
            Result result = checkResponse(response);
            if (TextUtils.equals("000000", result.getResultID())) {
                result = new Result(response.getString("resultcode"), response.getString("random"));
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:JSON异常", e);
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * Same pattern as parseRandomResult, but the Result's second value is the stamperImg field.
     */
    public Result parseStamperResult(JSONObject response) {
        try {
            Result result = checkResponse(response);
            if (TextUtils.equals("000000", result.getResultID())) {
                result = new Result(response.getString("resultcode"), response.getString("stamperImg"));
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:JSON异常", e);
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * Packs the full sign URL, fileHash and random into a JSON string, which becomes the Result's
     * second value. The relative url is appended to getExactHost with no separator added, so it
     * must supply its own leading slash. All three fields are required; any missing one gives
     * IE1008.
     */
    public Result parseSignUrlResult(JSONObject response) {
        try {
            Result result = checkResponse(response);
            if (TextUtils.equals("000000", result.getResultID())) {
                String url = response.getString("url");
                JSONObject urlInfo = new JSONObject();
                urlInfo.put("url", IMSSdk.networkInterface.getExactHost().concat(url));
                urlInfo.put("fileHash", response.getString("fileHash"));
                urlInfo.put("random", response.getString("random"));
                result = new Result(response.getString("resultcode"), urlInfo.toString());
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON异常", e);
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * Needs no extra fields, so the base parseResponse handling is used as is.
     */
    public Result parseStampDownloadResult(JSONObject response) {
        return parseResponse(response);
    }

    /**
     * Needs no extra fields, so the base parseResponse handling is used as is.
     */
    public Result parseStampUploadResult(JSONObject response) {
        return parseResponse(response);
    }

    /**
     * Like parseSignUrlResult, but "/MAuthServer/" is placed between the host and pdfurl, and
     * random is optional.
     */
    public Result parsePdfUrlResult(JSONObject response) {
        try {
            Result result = checkResponse(response);
            if (TextUtils.equals("000000", result.getResultID())) {
                String pdfUrl = response.getString("pdfurl");
                JSONObject urlInfo = new JSONObject();
                urlInfo.put("url", IMSSdk.networkInterface.getExactHost().concat("/MAuthServer/").concat(pdfUrl));
                urlInfo.put("fileHash", response.getString("fileHash"));
                // random is copied only when present, so its absence does not throw as a missing
                // fileHash or pdfurl would.
                if (response.has("random")) {
                    urlInfo.put("random", response.optString("random"));
                }
                result = new Result(response.getString("resultcode"), urlInfo.toString());
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取URL失败:JSON异常", e);
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * Both username and companyid carry the user name. The key here is "business", unlike
     * "businesscode" in buildLocalPdfParams. Either empty argument gives null with IE1013.
     */
    public Map<String, String> buildUrlParams(@NonNull String userName, @NonNull String random) {
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(random)) {
            Map<String, String> map = new HashMap<>();
            map.put("username", userName);
            map.put("companyid", userName);
            map.put("random", random);
            map.put("business", "infosec");
            return map;
        }
        IMSSdk.mLogger.log(Level.SEVERE, "获取URL失败:参数不合法", new String[]{userName, random});
        setResult(new Result("IE1013"));
        return null;
    }

    /**
     * Reads the PDF and applies the same existence, extension, IO and size checks and error codes
     * as buildLocalPdfParams. The path is encoded with Uri.encode, which writes a space as %20
     * directly.
     */
    public Map<String, String> buildPdfHexParams(String userName, File file) {
        if (TextUtils.isEmpty(userName) || !file.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:参数不合法", new String[]{userName, file.getPath()});
            setResult(new Result("IE1013"));
            return null;
        } else if (TextUtils.equals("application/pdf", MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.encode(file.getPath()))))) {
            String pdfBase64 = null;
            try (FileInputStream fis = new FileInputStream(file)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int len = fis.read(buffer);
                    if (len <= 0) {
                        pdfBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                        break;
                    }
                    baos.write(buffer, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:IO读写异常", e);
                setResult(new Result("IE1015"));
                return null;
            }
            if (TextUtils.isEmpty(pdfBase64) || getPreferences().getLong("FILE_UPLOAD_PDF_SIZE", 0L) * 1024 < pdfBase64.length()) {
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:PDF文件过大", pdfBase64);
                setResult(new Result("IE1052"));
                return null;
            }
            Map<String, String> map = new HashMap<>();
            // The signedpdfinhex key carries the Base64 text, and filelength is its character
            // count, not the byte count; a 3000-byte PDF gives 4000.
            map.put("signedpdfinhex", pdfBase64);
            map.put("filelength", String.valueOf(pdfBase64.length()));
            return map;
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:非PDF文件", new String[]{userName, file.getPath()});
            setResult(new Result("IE1013"));
            return null;
        }
    }

    /**
     * Returns a seal image as unwrapped Base64, checked against NETSEAL_IMAGE_SIZE in KB. A
     * missing file or an IO failure gives IE1032, and oversize gives IE1051. With the default
     * limit of 0 any non-empty image fails. An empty file gives "", which passes because 0 < 0 is
     * false.
     */
    public String encodeSealImage(@NonNull File imgFile) {
        if (imgFile == null || !imgFile.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片不存在", "");
            setResult(new Result("IE1032"));
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(imgFile);
            byte[] buffer = new byte[2048];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = 0;
            // The loop ends when read returns -1 at end of file.
            while ((len = fis.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }

            fis.close();
            String imageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

            if (getPreferences().getInt("NETSEAL_IMAGE_SIZE", 0) * 1024 < imageBase64.length()) {
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片过大", imageBase64);
                setResult(new Result("IE1051"));
                return null;
            }

            return imageBase64;
        } catch (IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片解析失败", e);
            setResult(new Result("IE1032"));
            e.printStackTrace();
        }

        return null;
    }

    /**
     * stampType must be 0 to 4. Zero omits stampertype, and other values are sent as "00" plus the
     * digit, so 3 becomes "003". companyname is added only when non-empty. A user without a stored
     * certificate gets IE1005, and invalid arguments get IE1013.
     */
    public Map<String, String> buildStampUploadParams(@NonNull String userName, @NonNull String picData, @NonNull String picSignature, int stampType, @NonNull String companyName) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(picData) || TextUtils.isEmpty(picSignature) || stampType < 0 || stampType > 4) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传签章失败:参数不合法", new String[]{userName, picData, picSignature, String.valueOf(stampType)});
            setResult(new Result("IE1013"));
            return null;
        } else if (certAction.isCertExist(userName)) {
            String certificate = certAction.getCertificate(userName);
            Map<String, String> map = new HashMap<>();
            map.put("username", userName);
            if (!TextUtils.isEmpty(companyName)) {
                map.put("companyname", companyName);
            }
            map.put("cert", certificate);
            map.put("picdata", picData);
            if (stampType != 0) {
                map.put("stampertype", "00".concat(String.valueOf(stampType)));
            }
            map.put("picsignature", picSignature);
            map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
            return map;
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "上传签章失败:证书不存在", new String[]{userName, picData, picSignature, String.valueOf(stampType)});
            setResult(new Result("IE1005"));
            return null;
        }
    }

    /**
     * Uses certificate info item 0 as identification. stampType follows the same 0 to 4 rule and
     * "00" prefix as buildStampUploadParams, with IE1013 and IE1005 on the same failures.
     */
    public Map<String, String> buildStampDownloadParams(@NonNull String userName, int stampType) {
        if (TextUtils.isEmpty(userName) || stampType < 0 || stampType > 4) {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:参数不合法", new String[]{userName});
            setResult(new Result("IE1013"));
            return null;
        } else if (certAction.isCertExist(userName)) {
            String certInfo = certAction.getCertInfo(userName, 0);
            Map<String, String> map = new HashMap<>();
            map.put("username", userName);
            map.put("identification", certInfo);
            if (stampType != 0) {
                map.put("stampertype", "00".concat(String.valueOf(stampType)));
            }
            return map;
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:证书不存在", new String[]{userName});
            setResult(new Result("IE1005"));
            return null;
        }
    }

    /**
     * Requires page >= 1 and a non-null rect with right greater than left and top greater than
     * bottom, as the differences are tested. Invalid input gives IE1013, and a missing certificate
     * gives IE1005. The map carries the digest algorithm, the encoded certificate, the file hash,
     * the reason, the position and the identity fields.
     */
    public Map<String, String> buildDigestParams(@NonNull String userName, @NonNull String random, int stampType, @NonNull String fileHash, int page, Rect rect, @NonNull String reason) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(random) || TextUtils.isEmpty(fileHash) || TextUtils.isEmpty(reason) || stampType < 0 || stampType > 4 || page <= 0 || rect == null || rect.top - rect.bottom <= 0 || rect.right - rect.left <= 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:参数不合法", new String[]{userName, random, String.valueOf(page), reason});
            setResult(new Result("IE1013"));
            return null;
        } else if (certAction.isCertExist(userName)) {
            X509Certificate cert = new InfosecCert().getCert(userName);
            String sigAlgName = cert.getSigAlgName();
            // RSA certificates use the digest part of e.g. "SHA256withRSA", everything else SM3
            String digestAlg = "SM3";
            if (!TextUtils.isEmpty(sigAlgName) && (sigAlgName.endsWith("RSA") || sigAlgName.endsWith("rsa"))) {
                // The split is case-sensitive, so a name ending in "rsa" that lacks a lowercase
                // "with" is sent whole.
                digestAlg = sigAlgName.split("with")[0];
            }
            String certBase64 = null;
            try {
                certBase64 = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
            } catch (CertificateEncodingException e) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:无法解析证书", cert.getSubjectDN());
                setResult(new Result("IE1013"));
                e.printStackTrace();
            }
            // The catch above has already stored IE1013, so this branch only stops.
            if (TextUtils.isEmpty(certBase64)) {
                return null;
            }

            Map<String, String> map = new HashMap<>();
            map.put("digestalg", digestAlg);
            map.put("random", random);
            map.put("cert", certBase64);
            map.put("fileHash", fileHash);
            map.put("reason", reason);
            // position as left@bottom@right@top
            map.put("pos", String.valueOf(rect.left).concat("@").concat(String.valueOf(rect.bottom)).concat("@").concat(String.valueOf(rect.right)).concat("@").concat(String.valueOf(rect.top)));
            map.put("username", userName);
            map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
            map.put("page", String.valueOf(page));
            map.put("companyid", userName);
            // A stampType of 0 leaves stampertype out, and other values get the "00" prefix as in
            // the stamp builders.
            if (stampType != 0) {
                map.put("stampertype", "00".concat(String.valueOf(stampType)));
            }
            return map;
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:证书不存在", new String[]{userName, random, String.valueOf(page), reason});
            setResult(new Result("IE1005"));
            return null;
        }
    }

    /**
     * First half of the homo signature. On a "000000" reply it checks the certificate algorithm,
     * starts the native hash signing over the decoded "data", and saves the key handle and session
     * for buildHomoFinalParams. It returns username, initdata, an OTP in num and imei. Other
     * replies are stored as the result. JSON failures store IE1008, and a missing algorithm stores
     * IE1047.
     */
    public Map<String, String> buildHomoInitParams(@NonNull String userName, JSONObject response) {
        try {
            Result result = checkResponse(response);
            if (TextUtils.equals("000000", result.getResultID())) {
                if (TextUtils.isEmpty(new InfosecCert().getCert(userName).getPublicKey().getAlgorithm())) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                    setResult(new Result("IE1047"));
                    return null;
                }
                Map<String, String> map = new HashMap<>();
                String data = response.getString("data");
                // A 1024-size native key is created only in collaborative mode; otherwise the
                // handle is 0, and that 0 is what gets stored and later passed on.
                long homoKey = isCollaborativeMode() ? jointer.createHomoKeyNative(1024) : 0;
                // key handle and session are kept for buildHomoFinalParams
                put("HOMO_KEY_LABEL", homoKey);
                // The native call returns two arrays: index 0 is the session kept on this action,
                // and index 1 is sent to the server as initdata.
                byte[][] initResult = jointer.signHashInitNative(homoKey, Base64.decode(data, Base64.NO_WRAP));
                byte[] session = initResult[0];
                byte[] initData = initResult[1];
                // Calling init again before final replaces both the stored handle and the session.
                put("COLLABORATE_SESSION", session);
                map.put("username", userName);
                map.put("initdata", Base64.encodeToString(initData, Base64.NO_WRAP));
                // The OTP uses a per-user seed label made from userName plus
                // "_COLLABORATIVE_OTP_SEED" and the current time in whole seconds.
                map.put("num", new InfosecOTP().getOTP(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"), userName, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60));
                map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
                return map;
            }
            setResult(result);
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON解析失败", response);
            setResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * Second half of the homo signature, run after buildHomoInitParams on the same action. It
     * combines the stored handle and session with the reply's "data" into a signature. It returns
     * signalg, random, username, imei and data, or null with IE1013, IE1048, IE1047 or IE1008.
     */
    public Map<String, String> buildHomoFinalParams(@NonNull String userName, @NonNull String pin, @NonNull String random, JSONObject response) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pin) || TextUtils.isEmpty(random)) {
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", response);
            setResult(new Result("IE1013"));
            return null;
        }

        try {
            Result result = checkResponse(response);
            if (TextUtils.equals("000000", result.getResultID())) {
                // If init never ran, get yields null, and unboxing it into long throws
                // NullPointerException.
                long homoKey = (Long) get("HOMO_KEY_LABEL");
                byte[] session = (byte[]) get("COLLABORATE_SESSION");
                String data = response.getString("data");

                String signature = jointer.signFinalNative(userName, null, homoKey, pin, session, data, true);


                // The native key is released before the signature is checked, so it is freed
                // whether or not signing succeeded. A handle of 0 from non-collaborative mode is
                // never passed to delete.
                if (isCollaborativeMode() && 0 != homoKey) {
                    jointer.deleteHomoKeyNative(homoKey);
                }

                if (TextUtils.isEmpty(signature)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:合成签名失败", new String[]{userName, pin, String.valueOf(homoKey), String.valueOf(session), random});
                    setResult(new Result("IE1048"));
                    return null;
                }

                // Here the algorithm is read after signing, so a failure here follows an already
                // completed native signature.
                String algorithm = new InfosecCert().getCert(userName).getPublicKey().getAlgorithm();

                if (TextUtils.isEmpty(algorithm)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                    setResult(new Result("IE1047"));
                    return null;
                }

                Map<String, String> map = new HashMap<>();

                map.put("signalg", algorithm);
                map.put("random", random);
                map.put("username", userName);
                map.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
                map.put("data", signature);

                return map;
            }
            setResult(result);
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON解析失败", response);
            setResult(new Result("IE1008"));
            return null;
        }
    }
}
