/*
 * Manages OTP seeds and PIN checks for a user. PIN-gated operations, such as changing the PIN,
 * generating an OTP or updating a seed, go through verifyPIN. That method maps the token action's
 * numeric check to a Result and locks the user once it reports zero. An operation continues only
 * on 000000. Online calls build parameters with the shared IMSTokenAction, post them, and turn the
 * filtered reply back into a Result; a network failure gets a fixed error code and a log entry.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSTokenAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class TokenManager {
    /**
     * Package-private so that SeedUpdateListener and SeedUpdateCallback can build seed parameters
     * and apply seeds with this same instance.
     */
    IMSTokenAction imsTokenAction;

    public TokenManager(Context context) {
        this.imsTokenAction = new IMSTokenAction(context);
    }

    /**
     * Reached from verifyPIN when the PIN check returns zero and the user is not yet locked. A
     * successful lock is reported as IE1045, the same code a user who is already locked gets.
     */
    private void doLockUser(final String useName,  final Result.ResultListener listener) {
        UserManager userManger = new UserManager(IMSSdk.mContext);
        userManger.lockUser(useName, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定:", useName);
                    listener.handleResult(new Result("IE1045"));
                } else {
                    IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,但用户锁定失败", useName);
                    // If locking fails, the lock operation's own result goes to the caller instead
                    // of IE1045.
                    listener.handleResult(result);
                }
            }
        });
    }

    /**
     * The old PIN must pass verifyPIN before changePin is tried, so a wrong old PIN counts toward
     * the lock the same way any other PIN check does.
     */
    public void changePIN(@NonNull final String useName, @NonNull final String oldPIN, @NonNull final String newPIN, final Result.ResultListener listener) {
        verifyPIN(useName, oldPIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if(TextUtils.equals("000000", result.getResultID())) {
                    // A false return becomes IE1012, and the static IMSError fields are logged for
                    // the cause.
                    if (!imsTokenAction.changePin(useName, oldPIN, newPIN)) {
                        IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{useName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                        listener.handleResult(new Result("IE1012"));
                        return;
                    }
                    // On success the 000000 result from the PIN check is passed on as the change
                    // result.
                    listener.handleResult(result);
                } else {
                    listener.handleResult(result);
                }
            }
        });
    }

    public void changePINWithID(@NonNull final String useName, @NonNull final String seedId, @NonNull final String oldPIN, @NonNull final String newPIN, final Result.ResultListener listener) {
        verifyPINWithID(useName, seedId, oldPIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if(TextUtils.equals("000000", result.getResultID())) {
                    // Same flow as changePIN, but the change is applied only to the seed named by
                    // seedId.
                    if (!imsTokenAction.changePinForSeed(useName, seedId, oldPIN, newPIN)) {
                        IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{useName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                        listener.handleResult(new Result("IE1012"));
                        return;
                    }
                    listener.handleResult(result);
                } else {
                    listener.handleResult(result);
                }
            }
        });
    }

    /**
     * Synchronous and local: returns whatever clearSeeds reports for this user, with no PIN check.
     */
    public boolean clearTokenData(@NonNull String useName) {
        return this.imsTokenAction.clearSeeds(useName);
    }

    public void getOTP(@NonNull final String useName, @NonNull final String pin,
                          @NonNull final String seedKeyIndex, long movingFactor,
                          String challenge, int digitsSelected, int timeStep, final Result.ResultListener listener) {
        verifyPIN(useName, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // The OTP is computed only after the PIN passes, from the chosen seed index,
                    // moving factor, optional challenge, digit count and time step.
                    String rs = imsTokenAction.getOtp(useName, pin, seedKeyIndex, movingFactor, challenge, digitsSelected, timeStep);
                    if (!TextUtils.isEmpty(rs)) {
                        // The success result from verifyPIN is reused, with the OTP placed in its
                        // description.
                        result.setResultDesc(rs);
                        listener.handleResult(result);
                    } else {
                        // A null or empty OTP becomes IE1046 and is not logged.
                        listener.handleResult(new Result("IE1046"));
                    }
                } else {
                    listener.handleResult(result);
                }
            }
        });
    }

    public void getOTPWithSeed(@NonNull final String useName, @NonNull final String seedId, @NonNull final String pin,
                               @NonNull final String seedKeyIndex, long movingFactor,
                               String challenge, int digitsSelected, int timeStep, final Result.ResultListener listener) {
        verifyPINWithID(useName, seedId, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // Same flow as getOTP, but the OTP comes from the seed named by seedId.
                    String rs = imsTokenAction.getOtpForSeedId(useName, seedId, pin, seedKeyIndex, movingFactor, challenge, digitsSelected, timeStep);
                    if (!TextUtils.isEmpty(rs)) {
                        result.setResultDesc(rs);
                        listener.handleResult(result);
                    } else {
                        listener.handleResult(new Result("IE1046"));
                    }
                } else {
                    listener.handleResult(result);
                }
            }
        });
    }

    public Set<String> getSeedIDs(@NonNull String useName) {
        return this.imsTokenAction.getSeedIds(useName);
    }

    public void getStatusOnLine(@NonNull final String useName, @NonNull final Result.ResultListener listener) {
        // A null map stops the call before any request and reports the token action's stored
        // result.
        Map<String, String> attParam = imsTokenAction.getStateParams(useName);
        if (attParam == null) {
            listener.handleResult(imsTokenAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserState.do", attParam,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject data) {
                        data = decodeFilter(data);
                        // The filtered reply is turned into the caller's Result by
                        // queryNetPassState.
                        listener.handleResult(imsTokenAction.queryNetPassState(data));
                    }

                    @Override
                    public void onFailed(@NonNull String msg) {
                        // IE1029 marks a failed status request, with the network message as the
                        // description.
                        Result result = new Result("IE1029", msg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:" + msg);
                    }
                });
    }

    public boolean isSeedExist(@NonNull String useName) {
        // Local check only; it does not consult the server or verify a PIN.
        return this.imsTokenAction.checkSeed(useName);
    }

    public boolean isSeedExistWithID(@NonNull String useName, String seedId) {
        return this.imsTokenAction.checkSeedById(useName, seedId);
    }

    /**
     * No local PIN check comes first: the PIN goes into the request parameters, and applySeed uses
     * it again on the reply.
     */
    public void requestSeed(@NonNull final String useName, @NonNull final String pin, @NonNull final Result.ResultListener listener) {
        Map<String, String> attParam = imsTokenAction.getSeedRequestParams(useName, pin);
        if (attParam == null) {
            listener.handleResult(imsTokenAction.getResult());
            return;
        }

        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/otp/getOptKey.action", attParam,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject data) {
                        data = decodeFilter(data);
                        // The seed in the reply is stored for this user and PIN, and the outcome
                        // of that step is the caller's result.
                        listener.handleResult(imsTokenAction.applySeed(useName, pin, data));
                    }

                    @Override
                    public void onFailed(@NonNull String msg) {
                        // IE1030 is also the failure code in SeedUpdateCallback, so seed requests
                        // and seed updates report network errors the same way.
                        Result result = new Result("IE1030", msg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:" + msg);
                    }
                });
    }

    public void updateSeed(@NonNull final String useName, @NonNull final String pin, @NonNull final Result.ResultListener listener) {
        // The chain is verifyPIN, then SeedUpdateListener builds the parameters and posts them,
        // then SeedUpdateCallback applies the new seed and calls this listener.
        verifyPIN(useName, pin, new SeedUpdateListener(TokenManager.this, useName, pin, listener));
    }

    public void verifyPIN(@NonNull final String useName, @NonNull final String pin, @NonNull final Result.ResultListener listener) {
        // An empty user name or PIN yields IE1013 before the token action is consulted.
        if (TextUtils.isEmpty(useName) || TextUtils.isEmpty(pin) || listener == null) {
            IMSSdk.mLogger.log(Level.SEVERE, "参数为空", new String[]{useName});
            listener.handleResult(new Result("IE1013"));
            return;
        }

        // The return value chooses the branch: 10000 means verified, a positive value means a
        // wrong PIN, zero leads to locking, and a negative value means an error.
        int pinTestResult = imsTokenAction.verifyPin(useName, pin);
        // 10000: PIN verified
        if (10000 == pinTestResult) {
            listener.handleResult(new Result("000000"));
        } else if(pinTestResult > 0) { //验证失败
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{useName, String.valueOf(pinTestResult)});
            listener.handleResult(new Result("IE1010", String.valueOf(pinTestResult)));
        } else if (pinTestResult == 0) {
            UserManager userManger = new UserManager(IMSSdk.mContext);
            boolean isLocked = userManger.isLocked(useName);
            if (isLocked) {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定:", useName);
                listener.handleResult(new Result("IE1045"));
            } else {
                doLockUser(useName, listener);
            }
        } else {
            // A negative return is reported as IE1044, and the static IMSError details are logged.
            IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误:", new String[]{useName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
            listener.handleResult(new Result("IE1044"));
        }
    }

    /**
     * Delegates to verifyPIN with the same user name, PIN and listener.
     */
    public void verifyPINWithID(@NonNull final String useName, @NonNull String seedId, @NonNull final String pin, @NonNull final Result.ResultListener listener) {
        verifyPIN(useName, pin, listener);
    }
}
