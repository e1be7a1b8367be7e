/*
 * Runs one fingerprint check and returns its outcome to the caller as an activity result. onCreate
 * stops early with notSupport or notEntered when the device lacks a sensor or enrolled prints.
 * Otherwise it passes the password, user id and intent type to FingerPrintHelper.checkFinger.
 * Every listener callback goes through answer(), which sets the result once and finishes the
 * activity.
 */
package Class.Biometrics;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dl.fingerlib.helper.FingerCheckListener;

import Class.Biometrics.DL.fingerlib.helper.FingerPrintHelper;

/**
 * 指纹保存或取回交易密码。intentType 为 savePwd（带 userTradePwd）或 getPwd，均带 userId；
 * 结束时以 type（success、success_pwd、cancel、notEntered、error、notSupport、stop、clearCache）
 * 及 errorMsg、tradePwd 返回。
 */
public class BiometricsActivity extends AppCompatActivity {
    private static final int CLEAR_CACHE = 16;

    /**
     * Set by the first answer so that later listener callbacks cannot replace the result or call
     * finish again.
     */
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String intentType = intent.getStringExtra("intentType");
        String userId = intent.getStringExtra("userId");
        String tradePwd = intent.getStringExtra("userTradePwd");
        FingerPrintHelper helper = FingerPrintHelper.getInstance(this);
        // Support is checked before enrolment, so a device with no sensor reports notSupport
        // rather than notEntered.
        if (!helper.isSupportFingerPrint()) {
            answer("notSupport", null, null);
            return;
        }
        if (!helper.hasEnrolledFingerPrints()) {
            answer("notEntered", null, null);
            return;
        }
        // tradePwd is null for getPwd requests that carry no userTradePwd; the helper receives it
        // as it is.
        helper.checkFinger(this, tradePwd, userId, intentType, new FingerCheckListener() {
            @Override
            public void suc() {
                answer("success", null, null);
            }

            @Override
            public void suc(String pwd) {
                answer("success_pwd", null, pwd);
            }

            @Override
            public void cancel() {
                answer("cancel", null, null);
            }

            @Override
            public void errCancel(String code, String msg) {
                // The error code is dropped, and only the message reaches the caller.
                answer("error", msg, null);
            }

            @Override
            public void stop(int code) {
                // Only a stop code equal to CLEAR_CACHE (16) becomes clearCache with its fixed
                // message. Every other code maps to stop with no message.
                if (code == CLEAR_CACHE) {
                    answer("clearCache", "获取安全区密钥失败,请稍后重试", null);
                } else {
                    answer("stop", null, null);
                }
            }

            @Override
            public void err(String msg) {
                answer("error", msg, null);
            }
        });
    }

    private void answer(String type, String errorMsg, String tradePwd) {
        if (answered) {
            return;
        }
        answered = true;
        Intent data = new Intent().putExtra("type", type);
        if (errorMsg != null) {
            data.putExtra("errorMsg", errorMsg);
        }
        if (tradePwd != null) {
            data.putExtra("tradePwd", tradePwd);
        }
        // The result code is always RESULT_OK, so callers must read the type extra to know the
        // outcome.
        setResult(RESULT_OK, data);
        finish();
    }
}
