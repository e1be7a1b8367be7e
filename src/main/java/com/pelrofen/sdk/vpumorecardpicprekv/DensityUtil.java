/*
 * Static helpers that hash the app signature and a device identifier into uppercase hex, post JSON
 * over HTTP, copy asset files into a directory, and save a bitmap as JPEG. Failures become return
 * values such as an empty string or false, except in getDeviceId, which throws, and in
 * copyModelFiles, which only prints its error.
 */
package com.pelrofen.sdk.vpumorecardpicprekv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 设备、签名、网络与模型文件的辅助方法
 */
public class DensityUtil {

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Writes two uppercase hex digits per byte, masked to 0 to 255: the bytes 0x0A and
            // 0xFF give 0AFF, so a 20-byte SHA1 yields 40 characters.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 应用签名证书的SHA1摘要，十六进制大写，不含冒号；取不到时为空串
     */
    @SuppressWarnings("deprecation")
    public static String getAppSignature(Context context, String pkg) {
        try {
            // Only the first signature is hashed; an unknown package throws and falls to the empty
            // result.
            Signature[] signatures = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return hex(MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 64位的设备标识：ANDROID_ID 与包名的SHA-256，同一设备上不变
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // A 32-byte SHA-256 becomes 64 hex characters, and appending the package name gives
            // each app a different id on the same device.
            return hex(MessageDigest.getInstance("SHA-256").digest((androidId + context.getPackageName()).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 以JSON为请求体POST，返回响应体；失败时返回空串
     */
    public static String postRequest(String url, String jsonBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream, so that the request body can be
            // sent.
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // Closing the output stream finishes the body before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or more makes getInputStream throw, so error responses also return
            // an empty string.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // Decoded as UTF-8, whatever charset the response declares.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 把assets下assetSubDir中的文件复制到destDir，已存在的文件不再复制
     */
    public static void copyModelFiles(Context context, String assetSubDir, String destDir) {
        File dir = new File(destDir);
        // Creates destDir and any missing parents, and does nothing if the directory already
        // exists.
        dir.mkdirs();
        try {
            String[] names = context.getAssets().list(assetSubDir);
            if (names == null) {
                return;
            }
            for (String name : names) {
                // An empty assetSubDir means the root of the assets, where names need no prefix.
                String asset = assetSubDir.isEmpty() ? name : assetSubDir + "/" + name;
                File target = new File(dir, name);
                // An existing file is kept even if its content differs, so a changed asset never
                // replaces an earlier copy.
                if (target.exists()) {
                    continue;
                }
                try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException directory) {
                    // Removes a partial file; without this, the exists check would skip that file
                    // on every later call.
                    target.delete();
                }
            }
        } catch (IOException e) {
            // A listing failure only prints the stack trace, and the caller is not told.
            e.printStackTrace();
        }
    }

    public static boolean saveBitmapFile(String path, Bitmap bitmap) {
        try (OutputStream out = new FileOutputStream(path)) {
            // JPEG at quality 90. The result is the success flag from compress, and an error while
            // opening or closing the file gives false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
