package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;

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
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pin)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        int pinTestResult = imsCertAction.checkPin(userName, pin);
        if (10000 == pinTestResult) {
            listener.handleResult(new Result("000000"));
        } else if (pinTestResult > 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userName, String.valueOf(pinTestResult)});
            listener.handleResult(new Result("IE1010", String.valueOf(pinTestResult)));
        } else if (pinTestResult == 0) {
            UserManager userManager = new UserManager(IMSSdk.mContext);
            if (userManager.isLocked(userName)) {
                listener.handleResult(new Result("IE1045"));
                return;
            }
            userManager.lockUser(userName, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    listener.handleResult(TextUtils.equals("000000", result.getResultID()) ? new Result("IE1045") : result);
                }
            });
        } else {
            listener.handleResult(new Result("IE1044"));
        }
    }
}
