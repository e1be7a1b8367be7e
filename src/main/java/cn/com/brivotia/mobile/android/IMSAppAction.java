/*
 * Adds an app update check to IMSAction, comparing the server's integer version with the installed
 * versionCode of the package held in IMSSdk.mContext, and builds the request fields that identify
 * this app.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSAppAction extends IMSAction {

    public IMSAppAction(Context context) {
        super(context);
    }

    public Result checkAppVersion(JSONObject response) {
        try {
            Result result = checkResponse(response);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // A missing or non-integer version throws a JSONException, which is reported as
            // IE1008.
            int serverVersion = response.getInt("version");
            PackageInfo packageInfo = null;
            try {
                packageInfo = IMSSdk.mContext.getPackageManager().getPackageInfo(IMSSdk.mContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Only a strictly newer server version succeeds. For example, server 12 against
            // installed 11 returns 000000 with the host from IMSSdk.networkInterface joined to
            // appurl, while an equal or older version gives IE1017.
            if (serverVersion > packageInfo.versionCode) {
                return new Result("000000", IMSSdk.networkInterface.getExactHost().concat(response.getString("appurl")));
            }
            return new Result("IE1017");
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "检查APP版本失败:JSON异常", e);
            return new Result("IE1008", response.toString());
        }
    }

    public Map<String, String> getAppParams() {
        Map<String, String> params = new HashMap<>();
        params.put("apppack", IMSSdk.mContext.getPackageName());
        // The type is sent as the fixed string "2".
        params.put("apptype","2");
        return params;
    }

}
