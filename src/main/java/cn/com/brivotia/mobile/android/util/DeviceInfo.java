/*
 * Thin facade over device.DeviceInfo plus a random-digit helper. getImei and getDeviceId return
 * the same identifier.
 */
package cn.com.brivotia.mobile.android.util;

import android.content.Context;

import java.security.SecureRandom;

/**
 * 设备信息，标识与 device.DeviceInfo 一致。
 */
public class DeviceInfo {

    public static String getImei(Context context) {
        return cn.com.brivotia.mobile.android.device.DeviceInfo.getDeviceId(context);
    }

    public static String getDeviceId(Context context) {
        return cn.com.brivotia.mobile.android.device.DeviceInfo.getDeviceId(context);
    }

    /** 6位随机数字 */
    public static String getRandomDigits() {
        // nextInt(1000000) gives 0 to 999999, zero-padded to six digits; for example, 42 becomes
        // "000042".
        return String.format("%06d", new SecureRandom().nextInt(1000000));
    }
}
