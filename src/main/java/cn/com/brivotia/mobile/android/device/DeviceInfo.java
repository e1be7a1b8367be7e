/*
 * Supplies one device identifier: the OAID from IMSSdk.msaSupplier when that is enabled and
 * non-empty, otherwise a UUID generated once and kept in private SharedPreferences. getImei and
 * getIdentifier both return this value, and getNetworkType reports the active connection.
 */
package cn.com.brivotia.mobile.android.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.util.UUID;

/**
 * 设备标识：支持OAID时取OAID，否则取本机首次生成并保存的UUID；所有请求的imei都取此值。
 */
public class DeviceInfo {

    private static final String PREFS = "IMSSDK_DEVICE";
    private static final String KEY_ID = "DEVICE_ID";

    /**
     * Synchronized so two first calls cannot each generate and store a different UUID.
     */
    public static synchronized String getDeviceId(Context context) {
        if (IMSSdk.isMSASDKEnable && IMSSdk.msaSupplier != null && !TextUtils.isEmpty(IMSSdk.msaSupplier.getOAID())) {
            // Removes everything but ASCII letters and digits, such as hyphens, so both sources
            // give plain alphanumeric ids.
            return IMSSdk.msaSupplier.getOAID().replaceAll("[^0-9A-Za-z]", "");
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes in the background, but the in-memory preferences already hold the id
            // for later calls.
            sp.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    public static String getImei(Context context) {
        return getDeviceId(context);
    }

    public static String getIdentifier(Context context) {
        return getDeviceId(context);
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Any connected type other than Wi-Fi, Ethernet included, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }
}
