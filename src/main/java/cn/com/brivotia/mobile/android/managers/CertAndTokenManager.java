/*
 * Requests or renews a user's certificate from the server and hands one Result to the caller's
 * listener. request and update only set the shared isUpdate flag and then enter doGet. doGet
 * checks SDK state, rejects unsupported modes and then takes one of two paths. One is a single
 * POST whose reply is imported directly. The other is a chain of three POSTs (genenrateKey.do,
 * getSignedValNew.do, then the certificate endpoint), where each success callback starts the next
 * step. On either path, the flag chooses between the request and update endpoints for the final
 * POST.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSCertAndTokenAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class CertAndTokenManager {

    /**
     * Builds every parameter map and imports every reply, and holds the Result delivered whenever
     * a map comes back null.
     */
    private IMSCertAndTokenAction imsCertAndTokenAction;

    // 是否为更新证书
    private boolean isUpdate;

    public CertAndTokenManager(Context context) {
        imsCertAndTokenAction = new IMSCertAndTokenAction(context);
    }

    /**
     * Last step of the collaborative chain: data is the decoded reply from collaborateP10, which
     * is turned into the certificate request parameters. isUpdate is read here, after two earlier
     * round trips, so its value at that moment chooses the endpoint. On success, the decoded reply
     * goes to importCollabCert and its Result goes to the listener.
     */
    private void collaborateCert(@NonNull final String userId, @NonNull final String certType, @NonNull JSONObject jsonObj, final Result.ResultListener listener) {
        Map<String, String> map = imsCertAndTokenAction.buildCollabSignParams(userId, certType, jsonObj);

        if (map == null) {
            listener.handleResult(imsCertAndTokenAction.getResult());
            return;
        }

        String action = "/".concat(IMSSdk.APP_NAME);
        if (isUpdate) {
            action += "/cert/updateCertAndUpdateOptKey.do";
        } else {
            action += "/cert/requestCertAndGetOptKey.do";
        }

        IMSSdk.networkInterface.httpPost(action, map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject data) {
                data = super.decodeFilter(data);
                listener.handleResult(imsCertAndTokenAction.importCollabCert(userId, certType, data));
            }

            @Override
            public void onFailed(@NonNull String errorMessage) {
                Result result = new Result("IE1028", errorMessage);
                listener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:" + errorMessage);
            }
        });
    }

    /**
     * Middle step of the chain: the decoded genenrateKey.do reply becomes P10 parameters, with the
     * two extra arguments passed as null, and is posted to getSignedValNew.do. The decoded answer
     * goes to collaborateCert instead of the listener, so the listener is called only at the end
     * of the chain or on the first failure.
     */
    private void collaborateP10(@NonNull final String userId, @NonNull final String certType, @NonNull JSONObject jsonObj, final Result.ResultListener listener) {
        Map<String, String> map = imsCertAndTokenAction.buildCollabP10Params(userId, certType, null, null, jsonObj);

        if (map == null) {
            listener.handleResult(imsCertAndTokenAction.getResult());
            return;
        }

        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew.do"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject data) {
                data = super.decodeFilter(data);
                collaborateCert(userId, certType, data, listener);
            }

            @Override
            public void onFailed(@NonNull String errorMessage) {
                Result result = new Result("IE1028", errorMessage);
                listener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:" + errorMessage);
            }
        });
    }

    private void doGet(final String userId, final String certType, final Result.ResultListener listener) {
        // Both certificate and token must be available in the SDK; otherwise IE1055 is returned
        // before any other check or request.
        if (!IMSSdk.isCertAvailable() || !IMSSdk.isTokenAvailable()) {
            listener.handleResult(new Result("IE1055"));
            return;
        }

        // Paired certificates, the homomorphic-key collaborative mode (A12) and server-side P10
        // generation are each rejected with IE1013. These checks run before any network call, so
        // the listener gets only that single result.
        if (IMSSdk.isPairedCert()) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:不支持双证模式", new String[]{userId});
            listener.handleResult(new Result("IE1013", "不支持双证模式"));
            return;
        }

        if (IMSSdk.isInfosecCollaborative()) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:不支持协同模式", new String[]{userId});
            listener.handleResult(new Result("IE1013", "不支持协同模式"));
            return;
        }

        if (imsCertAndTokenAction.isGenP10ByServer()) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:不支持服务器端生成P10模式", new String[]{userId});
            listener.handleResult(new Result("IE1013", "不支持服务器端生成P10模式"));
            return;
        }

        // Reached only when none of the three unsupported modes applies; the action's
        // collaborative flag then chooses between the three-step chain and the single certificate
        // request.
        if (imsCertAndTokenAction.isCollaborative()) {
            // 协同生成私钥
            Map<String, String> pubKeyPmap = imsCertAndTokenAction.buildPubKeyParams(userId, null, null);

            if (pubKeyPmap == null) {
                listener.handleResult(imsCertAndTokenAction.getResult());
                return;
            }

            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/genenrateKey.do"), pubKeyPmap, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject data) {
                    data = super.decodeFilter(data);
                    collaborateP10(userId, certType, data, listener);
                }

                @Override
                public void onFailed(@NonNull String errorMessage) {
                    Result result = new Result("IE1028", errorMessage);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:" + errorMessage);
                }
            });
        } else {
            // 正常生成P10
            Map<String, String> params = imsCertAndTokenAction.buildCertRequestParams(userId, certType);

            if (params == null) {
                listener.handleResult(imsCertAndTokenAction.getResult());
                return;
            }

            // Same endpoint choice as in collaborateCert, decided by isUpdate at the moment this
            // POST is built.
            String action = "/".concat(IMSSdk.APP_NAME);

            if (isUpdate) {
                action += "/cert/updateCertAndUpdateOptKey.do";
            } else {
                action += "/cert/requestCertAndGetOptKey.do";
            }

            IMSSdk.networkInterface.httpPost(action, params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject data) {
                    data = decodeFilter(data);
                    // importDoubleCertResult turns the decoded reply into the listener's Result;
                    // no further request follows on this path.
                    listener.handleResult(imsCertAndTokenAction.importDoubleCertResult(userId, certType, data));
                }

                @Override
                public void onFailed(@NonNull String errorMessage) {
                    // IE1028 is used for every network failure in this class, so callers cannot
                    // tell which step failed from the result code alone, only from the message.
                    Result result = new Result("IE1028", errorMessage);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "申请证书失败:" + errorMessage);
                }
            });
        }
    }


    /**
     * Sets isUpdate to false, so the final POST goes to requestCertAndGetOptKey.do.
     */
    public void request(@NonNull final String userId, @NonNull final String certType, @NonNull final Result.ResultListener listener) {
        isUpdate = false;
        doGet(userId, certType, listener);
    }

    /**
     * Sets isUpdate to true, so the final POST goes to updateCertAndUpdateOptKey.do; otherwise
     * identical to request.
     */
    public void update(@NonNull final String userId, @NonNull final String certType, @NonNull final Result.ResultListener listener) {
        isUpdate = true;
        doGet(userId, certType, listener);
    }

}
