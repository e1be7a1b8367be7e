/*
 * Turns scanned QR text into fields with parseQrData and builds the QR login request from exactly
 * three of those fields plus a signature, user name, device id and certificate flag. The server
 * reply goes to the inherited parseResponse. Invalid input at either step is logged, stored as an
 * IE1013 Result through setResult, and signalled by a null return.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMSQRAction extends IMSAction {

    public IMSQRAction(Context context) {
        super(context);
    }


    public Map<String, String> buildQrLoginParams(@NonNull String userName, @NonNull String[] uniqueData, @NonNull String base64SignData, int selectedCertFlag) {
        // uniqueData must hold exactly three entries and the flag must lie between 0 and 3. An
        // array of four from parseQrData, for example from "a|b|c|d", is rejected here.
        if (TextUtils.isEmpty(userName)
                || 3 != uniqueData.length
                || TextUtils.isEmpty(base64SignData)
                || (selectedCertFlag < 0 || selectedCertFlag > 3)) {
            IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:参数不合法", new String[]{userName, base64SignData, String.valueOf(selectedCertFlag)});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("business", uniqueData[0]);
        params.put("random", uniqueData[1]);
        params.put("time", uniqueData[2]);
        params.put("signeddata", base64SignData);
        params.put("username", userName);
        params.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));
        params.put("flag", String.valueOf(selectedCertFlag));
        return params;
    }

    public String[] parseQrData(String originalQrData) {
        if (TextUtils.isEmpty(originalQrData)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:参数不合法", new String[]{originalQrData});
            setResult(new Result("IE1013"));
            return null;
        }
        // String.split drops trailing empty strings, so "a|b|" gives two fields and fails the
        // check below. "a||c" keeps its empty middle field and passes.
        String[] params = originalQrData.split("\\|");
        if (params.length < 3) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:二维码不合法", new String[]{originalQrData});
            setResult(new Result("IE1013"));
            return null;
        }
        return params;
    }

    public Result parseQrLoginResult(JSONObject jsonObject) {
        return super.parseResponse(jsonObject);
    }
}
