/*
 * Base action for the SDK that turns server JSON replies into Result objects and keeps the online
 * initialization settings in the default SharedPreferences. The many getters read those settings
 * back, with 0 (or null) as the value before anything has been saved. checkResponse is the common
 * gate: parseResponse and saveInitConfig call it first, and saveInitConfig only goes on to
 * Base64-decode and store the A-prefixed fields when the resultcode is "000000". initSdk and
 * initLogger set the shared static context and logger on IMSSdk, which getDeviceInfo and the
 * response methods read later, so they must run before those calls.
 */
package cn.com.brivotia.mobile.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.log.JsonLogFormatter;
import cn.com.brivotia.mobile.android.util.DeviceInfo;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSAction {

    /**
     * Untyped per-instance storage behind put and get; each action owns its own map.
     */
    private Map<String, Object> values;
    protected Context context;
    /**
     * Only setResult assigns this field; the response methods return new Result objects instead of
     * storing them here.
     */
    private Result result;

    public IMSAction(Context context) {
        this.context = context;
        values = new HashMap<String, Object>();
    }

    /**
     * Publishes this action's context on IMSSdk before native initialization, so code that reads
     * IMSSdk.mContext, such as getDeviceInfo and IMSAppAction, sees it.
     */
    void initSdk() {
        IMSSdk.mContext = context;
        IMSSdk.initializationNative(context);
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static String getBrandModel() {
        return Build.BRAND + "+" + Build.MODEL;
    }

    protected SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getApiCheckType() {
        // Stored from A14 by saveInitConfig; reads 0 until an initialization has succeeded.
        return getPreferences().getInt("API_CHECK_TYPE", 0);
    }

    private String decodeBase64(String s) {
        // Decodes with NO_WRAP and builds the string with the platform default charset; a field
        // absent from the response arrives here as "" through optString and decodes to "".
        return new String(Base64.decode(s, Base64.NO_WRAP));
    }

    protected SharedPreferences getSharedPreferences(String name) {
        // Opens a named private preferences file, separate from the default file that
        // getPreferences uses for the initialization settings.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Result getResult() {
        return result;
    }

    public int getQrCodeExpireMillis() {
        // Holds the decoded A10 value, while getSignCodeExpireMillis holds A08.
        return getPreferences().getInt("QR_CODE_EXPIRE_MILLSECONDS", 0);
    }

    public int getNetsealImageSize() {
        return getPreferences().getInt("NETSEAL_IMAGE_SIZE", 0);
    }

    public int getSignCodeExpireMillis() {
        return getPreferences().getInt("SIGN_CODE_EXPIRE_MILLSECONDS", 0);
    }

    /**
     * Chooses the log directory by API level: below M it is the public Downloads folder, from Q
     * the app-specific external Downloads folder, and in between the public folder only when write
     * permission is granted, otherwise the internal files directory.
     */
    public void initLogger() {
        try {
            IMSSdk.mLogger = Logger.getLogger("IMSSDK_LOG");
            File appDirectory;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            } else {
                // 无外部存储写权限时写入应用私有目录
                if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                }else {
                    appDirectory = context.getFilesDir();
                }
            }
            File logFile = new File(appDirectory, "IMSSDK_LOG.txt");
            // The true argument makes the handler append, so entries from earlier runs stay in
            // IMSSDK_LOG.txt.
            FileHandler handler = new FileHandler(logFile.getPath(), true);
            JsonLogFormatter logFormatter = new JsonLogFormatter();
            handler.setFormatter(logFormatter);
            // getLogger returns the same named logger each time, so every call to initLogger
            // attaches one more file handler to it.
            IMSSdk.mLogger.addHandler(handler);
        } catch (IOException e) {
            // If opening the file fails, mLogger is already set but has no file handler attached.
            e.printStackTrace();
        }
    }

    public Map<String, String> getDeviceInfo() {
        Map<String, String> deviceInfo = new HashMap<>();
        // Uses IMSSdk.mContext rather than this.context, so initSdk must have run first.
        deviceInfo.put("imei", DeviceInfo.getImei(IMSSdk.mContext));
        deviceInfo.put("deviceName", android.os.Build.DEVICE);
        deviceInfo.put("deviceVersion", "Android " + android.os.Build.VERSION.RELEASE);
        deviceInfo.put("deviceType",android.os.Build.MODEL);
        return deviceInfo;
    }

    //0:否 1:是
    public boolean isAppForceUpdate() {
        // These flags are stored by saveInitConfig, and any stored value other than 1, including
        // the 0 default before initialization, reads as false.
        return 1 == getPreferences().getInt("APP_FORCE_UPDATE", 0);
    }

    //0:否 1:是
    public boolean isDigitalCertAvailable() {
        return 1 == getPreferences().getInt("DIGITAL_CERT_AVAILABLE", 0);
    }

    //0:否 1:是
    public boolean isCollaborative() {
        return 1 == getPreferences().getInt("IS_COLLABORATIVE", 0);
    }

    //0:否 1:是
    public boolean isGenP10ByServer() {
        return 1 == getPreferences().getInt("GEN_P10_BY_SERVER", 0);
    }

    //0:否 1:是
    public boolean isCollaborativeMode() {
        return 1 == getPreferences().getInt("COLLABORATIVE_MODE", 0);
    }

    //0:否 1:是
    public boolean isPdfAvailable() {
        return 1 == getPreferences().getInt("PDF_AVAILABLE", 0);
    }

    //0:否 1:是
    public boolean isPairedCert() {
        return 1 == getPreferences().getInt("IS_PAIRED_CERT", 0);
    }

    //0:否 1:是
    public boolean isPdfSignMode() {
        return 1 == getPreferences().getInt("PDF_SIGN_MODE", 0);
    }

    //0:否 1:是
    public boolean isDigitalSignAvailable() {
        return 1 == getPreferences().getInt("DIGITAL_SIGN_AVAILABLE", 0);
    }

    //0:否 1:是
    public boolean isOtpAvailable() {
        return 1 == getPreferences().getInt("OTP_AVAILABLE", 0);
    }

    public int getCertKeyLength() {
      // Holds the A06 key length, which is 0 when the server sent A06 empty.
      return getPreferences().getInt("CERT_KEY_LENGTN", 0);
    }

    public String getCertAlgorithm() {
        // Returns null until saveInitConfig has stored A05.
        return getPreferences().getString("CERT_ALGORITHM", null);
    }

    public int getQrCertFirst() {
        // Returned as the raw stored int rather than as a flag like the neighbouring getters.
        return getPreferences().getInt("QR_CERT_FIRST", 0);
    }

    public boolean isClientRegisterEnable(){
        return 1 == getPreferences().getInt("CLIENT_REGISTER_ENABLE", 0);
    }

    <T> void put(String key, T value) {
        values.put(key, value);
    }

    <T> T get(String key) {
        // Unchecked cast: T is not verified here, so a wrong type only fails with
        // ClassCastException where the caller uses the value, and a missing key gives null.
        return (T) values.get(key);
    }


    /**
     * A JSONException from checkResponse, such as a missing resultcode, becomes IE1008 carrying
     * the raw response text.
     */
    protected Result parseResponse(JSONObject response) {
        try {
            return checkResponse(response);
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "操作失败:JSON异常", e);
            return new Result("IE1008", response.toString());
        }
    }

    Result saveInitConfig(JSONObject response) {
        try {
            Result result = checkResponse(response);
            // A failed response is returned unchanged and no settings are written.
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            // Every field is decoded and parsed before the editor opens, so a number that fails to
            // parse leaves the stored settings as they were.
            int a01 = Integer.parseInt(decodeBase64(response.optString("A01")));
            int a02 = Integer.parseInt(decodeBase64(response.optString("A02")));
            int a03 = Integer.parseInt(decodeBase64(response.optString("A03")));
            int a04 = Integer.parseInt(decodeBase64(response.optString("A04")));
            String a05 = decodeBase64(response.optString("A05"));//证书算法
            String a06Tmp = decodeBase64(response.optString("A06"));//证书密钥位数
            // Only A06 accepts an empty value, mapping it to 0; the other integer fields go
            // straight to parseInt.
            int a06 = TextUtils.isEmpty(a06Tmp) ? 0 : Integer.parseInt(a06Tmp);//证书密钥位数
            int a07 = Integer.parseInt(decodeBase64(response.optString("A07")));//APP版本强制更新
            int a08 = Integer.parseInt(decodeBase64(response.optString("A08")));//扫码签名二维码有效时长
            int a10 = Integer.parseInt(decodeBase64(response.optString("A10")));//双因子数字证书二维码有效时长
            int a09 = Integer.parseInt(decodeBase64(response.optString("A09")));//验证码二维码长度
            int a14 = Integer.parseInt(decodeBase64(response.optString("A14")));//接口关联校验模式
            int a15 = Integer.parseInt(decodeBase64(response.optString("A15")));//系统最大可绑定终端数量
            int a11Collaborative = Integer.parseInt(decodeBase64(response.optString("A11")));//协同模式开关
            int a17NetsealImageSize = Integer.parseInt(decodeBase64(response.optString("A17")));//netseal图片上传限制
            long a16FileUploadPdfSize = Long.parseLong(decodeBase64(response.optString("A16")));//文件上传限制
            int a18IsPairedCert = Integer.parseInt(decodeBase64(response.optString("A18")));//证书配对开关
            int a12 = Integer.parseInt(decodeBase64(response.optString("A12")));//协同模式开关
            int a13 = Integer.parseInt(decodeBase64(response.optString("A13")));//pdf签名中心开关
            int a19 = Integer.parseInt(decodeBase64(response.optString("A19")));//客户端发起注册开关
            int a20 = Integer.parseInt(decodeBase64(response.optString("A20")));//是否由后台生成P10
            int a21 = Integer.parseInt(decodeBase64(response.optString("A21")));//数字密码器二维码优先
            String a23 = decodeBase64(response.optString("A23"));

            // All settings go through one editor, and apply() commits them together, updating
            // memory at once and writing to disk in the background.
            SharedPreferences.Editor edit = getPreferences().edit();
            edit.putInt("IS_COLLABORATIVE", a11Collaborative);
            edit.putInt("NETSEAL_IMAGE_SIZE", a17NetsealImageSize);
            edit.putLong("FILE_UPLOAD_PDF_SIZE", a16FileUploadPdfSize);
            edit.putInt("OS_MAX_PC_NUM", a15);
            edit.putInt("API_CHECK_TYPE", a14);
            edit.putInt("QR_CODE_EXPIRE_MILLSECONDS", a10);
            edit.putInt("SIGN_CODE_EXPIRE_MILLSECONDS", a08);
            edit.putInt("SIGN_CODE_LENGTH", a09);
            edit.putInt("APP_FORCE_UPDATE", a07);
            edit.putInt("CERT_KEY_LENGTN", a06);
            edit.putString("CERT_ALGORITHM", a05);
            edit.putInt("OTP_AVAILABLE", a04);
            edit.putInt("DIGITAL_SIGN_AVAILABLE", a03);
            edit.putInt("DIGITAL_CERT_AVAILABLE", a02);
            edit.putInt("PDF_AVAILABLE", a01);
            edit.putInt("IS_PAIRED_CERT", a18IsPairedCert);
            edit.putInt("COLLABORATIVE_MODE", a12);
            edit.putInt("PDF_SIGN_MODE", a13);
            edit.putInt("CLIENT_REGISTER_ENABLE", a19);
            edit.putInt("GEN_P10_BY_SERVER", a20);
            edit.putInt("QR_CERT_FIRST", a21);
            edit.putString("BASE_DN", a23);
            edit.apply();

            // checkResponse has already read resultcode and confirmed it is "000000", so this
            // builds an equivalent success Result.
            return new Result(response.getString("resultcode"));
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "在线初始化失败:JSON异常", e);
            return new Result("IE1008", response.toString());
        }
    }

    protected Result checkResponse(JSONObject response) throws JSONException {
        // A null or empty object yields IE1048, with the text "null" or "{}" as its description.
        if (null == response || response.length() <= 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "错误的响应数据", response);
            return new Result("IE1048", String.valueOf(response));
        } else {
            // A missing resultcode throws a JSONException here, which the caller turns into
            // IE1008.
            Result result = new Result(response.getString("resultcode"));
            if (!TextUtils.equals("000000", result.getResultID())) {
                // On a non-success code the server's resultmsg, when present, becomes the
                // description before the reply is logged.
                if (response.has("resultmsg")) {
                    result.setResultDesc(response.getString("resultmsg"));
                }
                IMSSdk.mLogger.log(Level.SEVERE, "错误的响应码", response);
            }
            return result;
        }
    }
}
