/*
 * Performs QR-code login for a scanned payload in one of two ways, and both end in doQRLogin's
 * single post. qrLoginByCert signs the second element of the parsed payload through SignManager,
 * while qrLoginByToken derives an OTP over that element through TokenManager. In both, the QR
 * string is parsed first, and a null parse result stops the flow with IMSQRAction's stored result.
 * Any result other than "000000" from the signing or OTP step is passed on unchanged and logged.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSQRAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * <p>
 * QR业务管理类
 * </p>
 */
@Keep
public class QRManager {

    /**
     * Parses QR payloads, builds the login request and parses its reply, and its getResult()
     * supplies the listener's value when parsing or building fails.
     */
    private IMSQRAction imsQRAction;
    private SignManager signManager;
    private TokenManager tokenManager;

    public QRManager(Context context) {
        imsQRAction = new IMSQRAction(context);
        signManager = new SignManager(context);
        tokenManager = new TokenManager(context);
    }

    /**
     * Posts the QR login. signData holds either a signature or an OTP, depending on the caller, and
     * attempts is passed through to the parameters.
     */
    private void doQRLogin(@NonNull final String userId, String[] data, String signData, final int attempts, @NonNull final Result.ResultListener listener) {
        // signData is placed in the request as given, so the request map does not show whether it
        // came from a signature or an OTP.
        Map<String, String> params = imsQRAction.buildQrLoginParams(userId, data, signData, attempts);
        if (params == null) {
            listener.handleResult(imsQRAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/qrcode/loginByQRCode.action", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsQRAction.parseQrLoginResult(json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    Result result = new Result("IE1036", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:" + error);
                }
            });
        }
    }

    /**
     * attempts goes to the signer unchanged and to the login request plus one, so attempts 2 signs
     * with 2 and posts 3. data[1] is read directly, so a non-null parse result must have at least
     * two elements.
     */
    public void qrLoginByCert(@NonNull final String userId, @NonNull final String pin, @NonNull String qrData, final int attempts,
            @NonNull final Result.ResultListener listener) {

        final String[] data = imsQRAction.parseQrData(qrData);
        if (data == null) {
            listener.handleResult(imsQRAction.getResult());
        } else {
            signManager.sign(userId, pin, data[1].getBytes(), attempts, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (TextUtils.equals("000000", result.getResultID())) {
                        String signature = result.getResultDesc();
                        doQRLogin(userId, data, signature, attempts + 1, listener);
                    } else {
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:" + result.toString());
                    }
                }
            });
        }
    }

    /**
     * The time argument is the current time in whole seconds, so 1234567 ms becomes 1234. The OTP
     * fills the signData slot and attempts is always sent as 0.
     */
    public void qrLoginByToken(@NonNull final String userId, @NonNull final String pin, @NonNull final String qrData, @NonNull final Result.ResultListener listener) {
        final String[] data = imsQRAction.parseQrData(qrData);
        if (data == null) {
            listener.handleResult(imsQRAction.getResult());
        } else {
            tokenManager.getOTP(userId, pin, "GUOMI", System.currentTimeMillis() / 1000, data[1], 6, 60, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (TextUtils.equals("000000", result.getResultID())) {
                        String OTP = result.getResultDesc();
                        doQRLogin(userId, data, OTP, 0, listener);
                    } else {
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:" + result.toString());
                    }

                }
            });
        }
    }
}
