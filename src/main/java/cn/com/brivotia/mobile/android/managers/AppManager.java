/*
 * Asks the server for the current app version and hands the outcome to a caller-supplied listener.
 * The action object built from the Context supplies the request parameters and judges the decoded
 * reply. It also holds the result that is used when the parameters cannot be built, so each path
 * through the method ends in one listener call.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSAppAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class AppManager {

    private IMSAppAction imsAppAction;

    public AppManager(Context context) {
        imsAppAction = new IMSAppAction(context);
    }

    public void checkIntegratorVersion(@NonNull final Result.ResultListener listener) {
        Map<String, String> params = imsAppAction.getAppParams();

        // A null map means the action could not assemble the parameters, so its stored result is
        // passed on and no request is sent.
        if (params == null) {
            listener.handleResult(imsAppAction.getResult());
            return;
        }

        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobile/getSysAppVersion.do"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject data) {
                data = super.decodeFilter(data);
                listener.handleResult(imsAppAction.checkAppVersion(data));
            }

            @Override
            public void onFailed(@NonNull String errorMessage) {
                // A network failure is reported as IE1041 carrying the network message, then
                // logged as severe.
                Result result = new Result("IE1041", errorMessage);
                listener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "检查APP版本失败:" + errorMessage);
            }
        });
    }
}
