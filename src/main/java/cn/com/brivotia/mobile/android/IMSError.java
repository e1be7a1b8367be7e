/*
 * Keeps the latest error code, message and detail text in static fields that record overwrites
 * together, so they are read back as one failure's values.
 */
package cn.com.brivotia.mobile.android;

/**
 * 最近一次密码运算失败的错误码与信息，由证书、签名和令牌模块记录。
 */
public class IMSError {
    public static int errCode;
    public static String errMessage;
    public static String errDetail;

    public static void record(int code, String message, Throwable detail) {
        errCode = code;
        errMessage = message;
        // A null detail is stored as an empty string, which toString leaves out.
        errDetail = detail == null ? "" : detail.toString();
    }

    @Override
    public String toString() {
        // Reads the static fields, so every instance prints the same latest error, e.g. code 5,
        // message "x" and no detail give "5:x".
        return errCode + ":" + errMessage + (errDetail == null || errDetail.isEmpty() ? "" : " (" + errDetail + ")");
    }
}
