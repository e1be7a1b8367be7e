/*
 * Signs data or precomputed hashes and verifies signatures, either on the device or through server
 * endpoints. Signing first checks the PIN with CertManager and continues only on 000000. It then
 * either signs locally, or, when the sign action is collaborative, posts to getSignedValNew.do and
 * completes the signature from the filtered reply. The asynchronous methods report each outcome,
 * including failures to build parameters, as a Result through the supplied listener. The local
 * verify methods return a boolean instead.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSSignAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class SignManager {
    /**
     * Does the signing and verification work and holds the last result that getResult reports when
     * parameter building fails.
     */
    private IMSSignAction imsSignAction;
    /**
     * Used only by sign, to reject users who have no certificate before the PIN is checked.
     */
    private IMSCertAction imsCertAction;

    public SignManager(Context context) {
        this.imsSignAction = new IMSSignAction(context);
        this.imsCertAction = new IMSCertAction(context);
    }

    /**
     * Called only after signHash has verified the PIN, so it assumes the PIN is good and passes it
     * on to the signing step.
     */
    private void doHashSign(@NonNull final String useName, @NonNull final String pin, final @NonNull byte[] hash, final int flag, final @NonNull String algorithm, @NonNull final Result.ResultListener listener) {
        if (imsSignAction.isCollaborative()) {
            // The third argument is true here and false in doSign, which is the only difference
            // between the two collaborative requests.
            Map<String, String> attParam = imsSignAction.startCollaborativeSign(useName, hash, true);
            if (attParam == null) {
                // A null map means no request could be formed, so the action's stored result goes
                // to the listener and no network call is made.
                listener.handleResult(imsSignAction.getResult());
                return;
            }
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew.do", attParam,
                    new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onSucceed(@NonNull JSONObject data) {
                            data = decodeFilter(data);
                            // The original hash and PIN, captured as final, are combined with the
                            // reply to produce the listener's Result.
                            listener.handleResult(imsSignAction.completeCollaborativeSign(useName, pin, hash, flag, data));
                        }

                        @Override
                        public void onFailed(@NonNull String msg) {
                            // IE1007 is the signing failure code in every branch, whether the
                            // network or local signing failed, with the message as the
                            // description.
                            Result result = new Result("IE1007", msg);
                            listener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "签名失败:" + msg);
                        }
                    });
        } else {
            // The algorithm argument is used only in this local branch; the collaborative branch
            // never passes it on.
            String attachedValue = this.imsSignAction.signHashWithFormat(useName, pin, hash, flag, algorithm);
            if (TextUtils.isEmpty(attachedValue)) {
                // An empty signature is treated as failure, and the message is taken from a new
                // IMSError's string form.
                String err = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:" + err);
                listener.handleResult(new Result("IE1007", err));
            } else {
                // On success the signed value is returned as the description of a 000000 result.
                listener.handleResult(new Result("000000", attachedValue));
            }
        }
    }

    /**
     * Same flow as doHashSign but for raw data: the collaborative request is started with false,
     * and the local branch signs without an algorithm argument.
     */
    private void doSign(@NonNull final String useName, @NonNull final String pin, final @NonNull byte[] data, final int flag, @NonNull final Result.ResultListener listener) {
        if (this.imsSignAction.isCollaborative()) {
            Map<String, String> attParam = imsSignAction.startCollaborativeSign(useName, data, false);
            if (attParam == null) {
                listener.handleResult(imsSignAction.getResult());
                return;
            }
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew.do", attParam,
                    new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onSucceed(@NonNull JSONObject response) {
                            response = decodeFilter(response);
                            listener.handleResult(imsSignAction.completeCollaborativeSign(useName, pin, data, flag, response));
                        }

                        @Override
                        public void onFailed(@NonNull String msg) {
                            Result result = new Result("IE1007", msg);
                            listener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "签名失败:" + msg);
                        }
                    });

        } else {
            // A null or empty return is the only failure signal checked here; any other string is
            // passed back as the signature.
            String attachedValue = this.imsSignAction.signWithFormat(useName, pin, data, flag);
            if (TextUtils.isEmpty(attachedValue)) {
                String err = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:" + err);
                listener.handleResult(new Result("IE1007", err));
            } else {
                listener.handleResult(new Result("000000", attachedValue));
            }
        }
    }

    /**
     * Synchronous and offline: returns the sign action's verdict directly, with no listener and no
     * Result code.
     */
    public boolean attachVerifyLocal(@NonNull String toBeVerified) {
        return this.imsSignAction.attachedVerify(toBeVerified);
    }

    public void attachVerifyOnLine(@NonNull String toBeVerified, @NonNull final Result.ResultListener listener) {
        // The endpoint is reached only when parameters can be built; otherwise the action's stored
        // result is reported at once.
        Map<String, String> attParam = imsSignAction.getAttachVerifyParams(toBeVerified);
        if (attParam == null) {
            listener.handleResult(imsSignAction.getResult());
            return;
        }

        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/sign/attachedVerify.action", attParam,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject data) {
                        data = decodeFilter(data);
                        listener.handleResult(imsSignAction.handleSignResult(data));
                    }

                    @Override
                    public void onFailed(@NonNull String msg) {
                        // IE1042 is shared by all three online verifications, so the log text, not
                        // the code, tells which one failed.
                        Result result = new Result("IE1042", msg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "attach验签失败:" + msg);
                    }
                });
    }

    public boolean detachVerifyLocal(@NonNull String originalData, @NonNull byte[] signedValue) {
        // Both conversions use the platform default charset: the signature bytes are turned into a
        // String and the original text into bytes.
        return this.imsSignAction.detachedVerify(new String(signedValue), originalData.getBytes());
    }

    public void detachVerifyOnLine(@NonNull String originalData, @NonNull String signedValue, @NonNull final Result.ResultListener listener) {
        // The argument order here is the signed value first, then the original data, the reverse
        // of this method's own parameters.
        Map<String, String> attParam = imsSignAction.getDetachVerifyParams(signedValue, originalData);
        if (attParam == null) {
            listener.handleResult(imsSignAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/sign/detachedVerify.action", attParam,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject data) {
                        data = decodeFilter(data);
                        listener.handleResult(imsSignAction.handleSignResult(data));
                    }

                    @Override
                    public void onFailed(@NonNull String msg) {
                        Result result = new Result("IE1042", msg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "detach验签失败:" + msg);
                    }
                });
    }

    /**
     * Returns the local raw verification result for the given digest input and algorithm
     * identifier, without any network call.
     */
    public boolean rawVerifyLocal(@NonNull String authenticationCode, @NonNull byte[] dataToBeDigested, @NonNull String oid) {
        return this.imsSignAction.rawVerify(authenticationCode, dataToBeDigested, oid);
    }

    /**
     * Unlike rawVerifyLocal, this takes the clear data as a String and leaves building the request
     * to getRawVerifyParams.
     */
    public void rawVerifyOnLine(@NonNull String authenticationCode, @NonNull String clearData, @NonNull String oid, @NonNull final Result.ResultListener listener) {
        Map<String, String> attParam = imsSignAction.getRawVerifyParams(authenticationCode, clearData, oid);
        if (attParam == null) {
            listener.handleResult(imsSignAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/sign/rawVerify.do", attParam,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject data) {
                        data = decodeFilter(data);
                        // The reply is passed through decodeFilter first and then turned into a
                        // Result by the same handler that the attached and detached checks use.
                        listener.handleResult(imsSignAction.handleSignResult(data));
                    }

                    @Override
                    public void onFailed(@NonNull String msg) {
                        Result result = new Result("IE1042", msg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "raw验签失败:" + msg);
                    }
                });
    }

    /**
     * Checks run in a fixed order: empty arguments give IE1013, a missing certificate gives
     * IE1005, and only then is the PIN verified, so a bad PIN is never reported for an absent
     * certificate.
     */
    public void sign(@NonNull final String useName, @NonNull final String pin, @NonNull final byte[] data, final int flag, @NonNull final Result.ResultListener listener) {
        // A zero-length array counts as empty, so signing nothing is rejected here rather than
        // passed to the sign action.
        if (TextUtils.isEmpty(useName) || TextUtils.isEmpty(pin) || data == null || data.length <= 0) {
            listener.handleResult(new Result("IE1013"));
            return;
        }

        if (!this.imsCertAction.isCertExist(useName)) {
            listener.handleResult(new Result("IE1005"));
            return;
        }

        // A new CertManager is built from the global IMSSdk context, not the context given to this
        // instance's constructor.
        CertManager certManager = new CertManager(IMSSdk.mContext);
        certManager.verifyPIN(useName, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // Signing runs only when the PIN check returns 000000; any other PIN result is
                    // forwarded to the caller unchanged.
                    doSign(useName, pin, data, flag, listener);
                } else {
                    listener.handleResult(result);
                }
            }
        });
    }

    /**
     * Goes straight to the PIN check and then to doHashSign, forwarding the PIN failure result
     * unchanged when the check fails.
     */
    public void signHash(@NonNull final String useName, @NonNull final String pin, final @NonNull byte[] hash, final int flag, final @NonNull String algorithm, @NonNull final Result.ResultListener listener) {
        CertManager certManager = new CertManager(IMSSdk.mContext);
        certManager.verifyPIN(useName, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    doHashSign(useName, pin, hash, flag, algorithm, listener);
                } else {
                    listener.handleResult(result);
                }
            }
        });
    }
}
