/*
 * Turns certificate tasks into Result callbacks with result codes, using IMSCertAction for local
 * key work and IMSSdk.networkInterface for server calls. The two post helpers send a parameter
 * map, pass the decoded reply to a parser or to the next request, and report a network failure
 * under a given code. applyCert chains three requests in collaborative mode and makes one
 * otherwise. The envelope methods first check the PIN or sign, and build the envelope only when
 * that step returned "000000".
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import org.json.JSONObject;

import java.util.Map;

import java.util.logging.Level;

/**
 * 证书管理
 */
public class CertManager {

    private IMSCertAction imsCertAction;

    public CertManager(Context context) {
        imsCertAction = new IMSCertAction(context);
    }

    /**
     * 证书信息，field 0 为主题DN
     */
    public String getCertField(String userName, int field) {
        return imsCertAction.getCertInfo(userName, field);
    }

    /**
     * 校验证书PIN码：10000 为正确，大于0为剩余次数（IE1010），0 时锁定用户（IE1045），小于0为内部错误（IE1044）
     */
    public void verifyPIN(@NonNull final String userName, @NonNull final String pin, @NonNull final Result.ResultListener listener) {
        // An empty name or PIN returns IE1013 before checkPin, so no try is spent.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pin)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        // Each failed call lowers the user's stored try count.
        int pinTestResult = imsCertAction.checkPin(userName, pin);
        if (10000 == pinTestResult) {
            listener.handleResult(new Result("000000"));
        } else if (pinTestResult > 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userName, String.valueOf(pinTestResult)});
            listener.handleResult(new Result("IE1010", String.valueOf(pinTestResult)));
        } else if (pinTestResult == 0) {
            // When tries run out the user is locked once through UserManager; later calls find the
            // user locked and return IE1045 directly.
            UserManager userManager = new UserManager(IMSSdk.mContext);
            if (userManager.isLocked(userName)) {
                listener.handleResult(new Result("IE1045"));
                return;
            }
            userManager.lockUser(userName, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    // A successful lock is still reported as IE1045, while a failed lock passes
                    // its own result through.
                    listener.handleResult(TextUtils.equals("000000", result.getResultID()) ? new Result("IE1045") : result);
                }
            });
        } else {
            listener.handleResult(new Result("IE1044"));
        }
    }

    /** POST to path, decoding the reply, or report the network failure under failCode. */
    private void post(String path, Map<String, String> params, final String failCode, final Parser parser, final Result.ResultListener listener) {
        // The parser becomes the final step, so a single request and the last request of a chain
        // end the same way.
        post(path, params, failCode, listener, data -> listener.handleResult(parser.parse(data)));
    }

    /** POST to path and hand the decoded reply to the next step. */
    private void post(String path, Map<String, String> params, final String failCode, final Result.ResultListener listener, final Step next) {
        // A null map sends nothing and reports imsCertAction.getResult() instead, which ends a
        // chain at the step whose parameters could not be built.
        if (params == null) {
            listener.handleResult(imsCertAction.getResult());
            return;
        }
        // Callers pass only the part of the path after "/" and IMSSdk.APP_NAME.
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + path, params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject data) {
                next.take(decodeFilter(data));
            }

            @Override
            public void onFailed(@NonNull String errorMessage) {
                IMSSdk.mLogger.log(Level.SEVERE, "证书请求失败:" + errorMessage);
                listener.handleResult(new Result(failCode, errorMessage));
            }
        });
    }

    private interface Parser {
        Result parse(JSONObject data);
    }

    private interface Step {
        void take(JSONObject data);
    }

    /**
     * 申请证书：本机生成密钥与P10，服务端签发后导入；协同模式下与服务端各持一份密钥，共同签名P10
     */
    public void applyCert(@NonNull final String userName, @NonNull final String pin, @NonNull final Result.ResultListener listener) {
        if (imsCertAction.isCollaborative()) {
            // Each lambda builds the next request's parameters from the previous reply, so the
            // three calls run strictly in order; a failure at any of them reports IE1028 and stops
            // the chain.
            post("/user/genenrateKey.do", imsCertAction.buildPubKeyParams(userName, null, null), "IE1028", listener, keys ->
                    post("/user/getSignedValNew.do", imsCertAction.buildCollabP10Params(userName, pin, null, null, keys), "IE1028", listener, signed ->
                            post("/cert/requestCert.do", imsCertAction.buildCollabSignParams(userName, pin, signed), "IE1028", new Parser() {
                                @Override
                                public Result parse(JSONObject data) {
                                    return imsCertAction.importCollabCert(userName, pin, data);
                                }
                            }, listener)));
            return;
        }
        // Outside collaborative mode one request is made, and its reply goes to
        // importDoubleCertResult with the same PIN.
        post("/cert/requestCert.do", imsCertAction.buildCertRequestParams(userName, pin), "IE1028", new Parser() {
            @Override
            public Result parse(JSONObject data) {
                return imsCertAction.importDoubleCertResult(userName, pin, data);
            }
        }, listener);
    }

    /**
     * 查询证书状态
     */
    public void getCertState(@NonNull String userName, @NonNull final Result.ResultListener listener) {
        // A network failure here is reported as IE1049, unlike the IE1028 of the other certificate
        // requests.
        post("/cert/getCertState.do", imsCertAction.buildCertStateParams(userName), "IE1049", new Parser() {
            @Override
            public Result parse(JSONObject data) {
                return imsCertAction.fetchCertState(data);
            }
        }, listener);
    }

    /**
     * 获取服务端的信封加密证书，结果描述为Base64证书
     */
    public void getCertForEnvelop(@NonNull String dn, @NonNull final Result.ResultListener listener) {
        post("/cert/getEncCert.do", imsCertAction.buildEncryptCertParams(dn), "IE1028", new Parser() {
            @Override
            public Result parse(JSONObject data) {
                return imsCertAction.fetchEncryptCert(data);
            }
        }, listener);
    }

    /**
     * 用户签名后制作给envelopCert的数字信封，结果描述为Base64信封
     */
    public void makeSignedEnvelop(@NonNull final String userName, @NonNull final String pin, @NonNull final String envelopCert,
                                  @NonNull final byte[] data, String symAlg, @NonNull final Result.ResultListener listener) {
        // A failed PIN check returns verifyPIN's result unchanged, and nothing is built.
        verifyPIN(userName, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (!TextUtils.equals("000000", result.getResultID())) {
                    listener.handleResult(result);
                    return;
                }
                // An empty envelope is reported as IE1007.
                String envelope = imsCertAction.makeSignAndEnvelope(userName, imsCertAction.getCertAlgorithm(), pin, data, null, envelopCert);
                listener.handleResult(TextUtils.isEmpty(envelope) ? new Result("IE1007", new IMSError().toString()) : new Result("000000", envelope));
            }
        });
    }

    /**
     * 附原文签名后制作给envelopCert的数字信封，结果描述为Base64信封
     */
    public void makeEnvelopWithPubCertAndAttachSign(@NonNull final String userName, @NonNull final String pin, @NonNull final String envelopCert,
                                                    String symAlg, @NonNull final byte[] data, @NonNull final Result.ResultListener listener) {
        // Signs with SignManager first; only on "000000" is its result description put in an
        // envelope for the decoded envelopCert.
        new SignManager(IMSSdk.mContext).sign(userName, pin, data, 1, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (!TextUtils.equals("000000", result.getResultID())) {
                    listener.handleResult(result);
                    return;
                }
                String envelope = imsCertAction.makeExternalEnvelope(userName, result.getResultDesc(), Base64.decode(envelopCert, Base64.NO_WRAP));
                listener.handleResult(TextUtils.isEmpty(envelope) ? new Result("IE1007", new IMSError().toString()) : new Result("000000", envelope));
            }
        });
    }
}
