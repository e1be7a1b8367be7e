/*
 * Wraps five server calls (PC binding, device registration, login log, PC list and push ID) as
 * asynchronous methods that each answer through one Result listener. Every method follows one
 * pattern. First the IMSOSLoginAction builds the request map. A null map means the build failed,
 * so the action's stored result goes straight to the listener and no request is sent. Otherwise
 * the map is posted to a path under IMSSdk.APP_NAME. A reply is run through the callback's
 * decodeFilter and then the matching parse method of the same action, while a transport failure
 * becomes a Result with a fixed error code and the error text and is logged at SEVERE.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSOSLoginAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * <p>
 * OS业务管理类
 * </p>
 */
@Keep
public class OSLoginManager {

    /**
     * Shared by every call of this manager: it builds each request map and parses each response,
     * and getResult() is read from it right after a build returns null, so the listener sees
     * whatever result the action holds at that moment.
     */
    private IMSOSLoginAction imsOSLoginAction;

    public OSLoginManager(Context context) {
        imsOSLoginAction = new IMSOSLoginAction(context);
    }

    /**
     * Binds a PC for the user from userID, otp, volumnId and pcId. The listener is called either
     * synchronously with the action's result when the build fails, or later from the network
     * callback.
     */
    public void bind(@NonNull final String userID, @NonNull String otp, @NonNull String volumnId, @NonNull String pcId,
            @NonNull final Result.ResultListener listener) {

        Map<String, String> params = imsOSLoginAction.buildBindPcParams(userID, otp, volumnId, pcId);
        // When the build fails no request is made, and the caller's listener runs on the calling
        // thread before bind returns.
        if (params == null) {
            listener.handleResult(imsOSLoginAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/bindPC.do", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    // The decoded JSON, not the raw response, goes to parseBindPcResult, and the
                    // parsed Result is what reaches the listener.
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsOSLoginAction.parseBindPcResult(json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    // A transport failure is reported as IE1037 with the error text, and the
                    // listener is called before the failure is logged.
                    Result result = new Result("IE1037", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "绑定PC失败:" + error);
                }
            });
        }
    }

    /**
     * Registers deviceID for the user. Unlike the other calls, the success path passes userID as
     * well as the decoded JSON to registerDevice.
     */
    public void deviceRegiste(@NonNull final String userID, @NonNull String otp, @NonNull String volumnId, @NonNull String deviceID,
            @NonNull final Result.ResultListener listener) {
        Map<String, String> params = imsOSLoginAction.buildDeviceRegisterParams(userID, otp, volumnId, deviceID);
        if (params == null) {
            listener.handleResult(imsOSLoginAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/cert/registNewDevice.do", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsOSLoginAction.registerDevice(userID, json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    // Device registration failures use IE1043, the same code getLoginLog reports,
                    // so callers cannot tell the two apart by code alone.
                    Result result = new Result("IE1043", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:" + error);
                }
            });
        }

    }

    /**
     * Fetches the login log for userID and volumnId, and parseLogListResult turns the decoded
     * reply into the listener's Result.
     */
    public void getLoginLog(@NonNull final String userID, @NonNull String volumnId,
            @NonNull final Result.ResultListener listener) {

        Map<String, String> params = imsOSLoginAction.buildLogParams(userID, volumnId);
        if (params == null) {
            listener.handleResult(imsOSLoginAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/mobileUserLog.do", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsOSLoginAction.parseLogListResult(json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    Result result = new Result("IE1043", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取Log失败:" + error);
                }
            });
        }
    }

    /**
     * Only userID is needed to build the PC list request, and transport failures are reported as
     * IE1040.
     */
    public void getPCList(@NonNull final String userID, @NonNull final Result.ResultListener listener) {

        Map<String, String> params = imsOSLoginAction.buildPcListParams(userID);
        if (params == null) {
            listener.handleResult(imsOSLoginAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/getPcList.do", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsOSLoginAction.parsePcListResult(json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    Result result = new Result("IE1040", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取密PCList失败:" + error);
                }
            });
        }
    }

    /**
     * Requests the push ID using the user's pin, and transport failures map to IE1039.
     */
    public void getPushID(@NonNull final String userID, @NonNull String pin, @NonNull final Result.ResultListener listener) {

        Map<String, String> params = imsOSLoginAction.buildPushIdParams(userID, pin);
        if (params == null) {
            listener.handleResult(imsOSLoginAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobilePC/getPushId.do", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsOSLoginAction.parsePushIdResult(json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    Result result = new Result("IE1039", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取密PushID失败:" + error);
                }
            });
        }
    }
}
