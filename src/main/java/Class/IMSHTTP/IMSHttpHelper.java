/*
 * Makes sure a member has a signed certificate user on this device and reports the outcome to a
 * RegisterListener. registerUser gets the PIN, initialises the SDK unless it was already
 * initialised successfully for this application, and then calls ensureCertUser. ensureCertUser
 * skips the steps that are already done: a signed user that has a certificate succeeds at once. A
 * signed user without one only applies for a certificate. A new user goes through newUser,
 * getSignCode, signUp and applyCert in that order, each step inside the previous callback. Every
 * path ends in finish, which records the outcome and calls the listener once.
 */
package Class.IMSHTTP;

import android.content.Context;
import android.text.TextUtils;

import Class.Base.HjtApplication;
import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.android.result.Result;

/**
 * 加密请求前的准备：按清单 meta-data（IMS_SERVER_HOST、IMS_APP_ID、IMS_APP_SECRET）初始化 IMS SDK，
 * 确保会员在本机有证书用户（新增用户、取签约码、签约、申请证书），结果存于 hjtSharePreferences 的 ImHttpInitResult。
 * 成功时回调证书用户名与 PIN 码，即 CertManager.makeSignedEnvelop 的前两个参数。
 */
public class IMSHttpHelper {

    public interface RegisterListener {
        void error(String message);

        void success(String userName, String pin);
    }

    /** The application the SDK was initialised for. */
    private static Context initialised;
    private Context context;

    public IMSHttpHelper(Context context) {
        this.context = context;
    }

    public static void registerUser(final Context ctx, final String memberCode, final String regUserId, final RegisterListener listener) {
        // The PIN is fetched before initialisation so that it can travel with every outcome and be
        // handed out on success.
        final String pin = PinCodeManager.getOrCreatePinCode(ctx);
        // The SDK is initialised once; each initialisation adds another log upload handler.
        if (initialised == ctx.getApplicationContext()) {
            ensureCertUser(ctx, memberCode, regUserId, pin, listener);
            return;
        }
        IMSSdk.initialization(ctx, HjtApplication.setting("IMS_SERVER_HOST"), "", HjtApplication.setting("IMS_APP_ID"),
                HjtApplication.setting("IMS_APP_SECRET"), new Result.ResultListener() {
                    @Override
                    public void handleResult(Result result) {
                        // A failed initialisation leaves initialised unchanged, so the next call
                        // tries to initialise again. Its error carries no PIN.
                        if (!ok(result)) {
                            finish(ctx, null, result.toString(), null, listener);
                            return;
                        }
                        // Set only after success, so the skip check above compares against a
                        // context that did finish initialising.
                        initialised = ctx.getApplicationContext();
                        ensureCertUser(ctx, memberCode, regUserId, pin, listener);
                    }
                });
    }

    private static void ensureCertUser(final Context ctx, final String memberCode, final String userName, final String pin, final RegisterListener listener) {
        final UserManager users = new UserManager(ctx);
        final CertManager certs = new CertManager(ctx);
        // regUserId serves as the certificate user name throughout, and memberCode is only passed
        // to newUser.
        if (users.getSignedUsers().contains(userName) && new IMSCertAction(ctx).isCertExist(userName)) {
            finish(ctx, userName, null, pin, listener);
            return;
        }
        // Shared end step for both routes that apply for a certificate, so a user who signed up
        // just now and one who was already signed finish the same way.
        final Result.ResultListener applied = new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                finish(ctx, ok(result) ? userName : null, result.toString(), pin, listener);
            }
        };
        if (users.getSignedUsers().contains(userName)) {
            certs.applyCert(userName, pin, applied);
            return;
        }
        // 新用户不经短信或邮件下发签约码（flag 0），由签约码接口取回；用户已在服务端时同样按用户名取签约码
        users.newUser(userName, memberCode, "", "", 0, 0, new Result.ResultListener() {
            @Override
            public void handleResult(Result added) {
                // The outcome of newUser does not stop the flow. Its result description is passed
                // on only when it succeeded, otherwise an empty string.
                users.getSignCode(userName, ok(added) ? added.getResultDesc() : "", 0, new Result.ResultListener() {
                    @Override
                    public void handleResult(Result code) {
                        if (!ok(code)) {
                            finish(ctx, null, code.toString(), pin, listener);
                            return;
                        }
                        users.signUp(userName, code.getResultDesc(), new Result.ResultListener() {
                            @Override
                            public void handleResult(Result signed) {
                                if (ok(signed)) {
                                    certs.applyCert(userName, pin, applied);
                                } else {
                                    finish(ctx, null, signed.toString(), pin, listener);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private static boolean ok(Result result) {
        // Success is only result id "000000"; any other id, including null, counts as failure.
        return TextUtils.equals("000000", result.getResultID());
    }

    private static void finish(Context ctx, String userName, String message, String pin, RegisterListener listener) {
        // The flag is true exactly when a user name is passed, and it is written before the
        // listener runs, so a listener that reads it sees the current outcome.
        ctx.getSharedPreferences("hjtSharePreferences", Context.MODE_PRIVATE).edit().putBoolean("ImHttpInitResult", userName != null).apply();
        if (userName != null) {
            listener.success(userName, pin);
        } else {
            listener.error(message);
        }
    }
}
