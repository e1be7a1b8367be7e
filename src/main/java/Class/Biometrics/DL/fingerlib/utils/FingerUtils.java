/*
 * Reports fingerprint readiness by delegating to the FingerPrintHelper singleton for the given
 * context.
 */
package Class.Biometrics.DL.fingerlib.utils;

import android.content.Context;

import Class.Biometrics.DL.fingerlib.helper.FingerPrintHelper;

/**
 * 指纹辅助方法
 */
public class FingerUtils {

    /** 设备支持指纹且已录入指纹 */
    public static boolean hasEnrolledFingerPrints(Context context) {
        return FingerPrintHelper.getInstance(context).hasEnrolledFingerPrints();
    }
}
