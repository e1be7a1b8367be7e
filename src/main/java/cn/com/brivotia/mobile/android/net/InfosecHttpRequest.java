package cn.com.brivotia.mobile.android.net;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * 国密HTTP请求类
 */
@Keep
public class InfosecHttpRequest {

    /**
     * These fields are kept by name because native code writes them directly.
     */
    @Keep
    private int errNo;
    @Keep
    private String errMsg;
    @Keep
    private String debugLog;
    @Keep
    private String contentType;
    /**
     * -1 until native code stores the HTTP status after a request.
     */
    protected int responseCode = -1;
    /**
     * Native context handle; 0 means closed or never created, and close() treats 0 as nothing to
     * release.
     */
    private long context;
    /**
     * Form handle returned by native calls; 0 starts a new form, and each add replaces it with the
     * returned handle.
     */
    private long formHandle = 0;
    private ProgressCallback progressCallback;
    private byte[] header;// 响应头原始字节，由本地代码填充

    /**
     * Closing the connection happens before the context is deleted; resetting to 0 makes a second
     * close() do nothing.
     */
    public void close() {
        if (0 != context) {
            closeConnectNative(context);
            deleteContextNative(context, this);
            context = 0;
        }
    }

    /**
     * Each request first applies the param config and then initialises the connection; download
     * reports success only for a native result of 0.
     */
    public boolean downloadFile(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        return 0 == performDownloadNative(context);
    }

    /**
     * 表单添加字节流
     *
     * @param name            参数名
     * @param buffer          要上传文件的字节流
     * @param fileName        上传的文件名
     * @param fileContentType 上传的文件类型
     */
    public void formAddBuffer(String name, byte[] buffer, String fileName, String fileContentType) {
        // The returned handle must be stored, because the next add and postForm use it.
        formHandle = formAddBufferNative(formHandle, name, buffer, fileName, fileContentType);
    }

    /**
     * 表单添加文件
     *
     * @param name            参数名
     * @param fileName        上传的文件名
     * @param fileContentType 上传的文件类型
     */
    public void formAddFile(String name, String fileName, String fileContentType) {
        formHandle = formAddFileNative(formHandle, name, fileName, fileContentType);
    }

    /**
     * 清理 form 内存
     *
     * @param formHandle
     * @return
     */
    public long formFree(long formHandle) {
        // Frees the handle passed in, not the field, and does not reset formHandle.
        return formFreeNative(formHandle);
    }

    public String get(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        byte[] resp = performGetNative(context);
        // A null or empty native response is returned as null, never as "".
        if (null != resp && resp.length > 0) {
            // Bytes are decoded with the platform default charset.
            return new String(resp);
        }
        return null;
    }

    public String getClientIP() {
        return getGMSSLClientIPNative(context);
    }

    public String getErrMsg() {
        return errMsg;
    }

    public int getErrNo() {
        return errNo;
    }

    public String getHeader() {
        return null == header ? null : new String(header);
    }

    public String post(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        byte[] resp = performPostNative(context, 0);
        if (null != resp && resp.length > 0) {
            return new String(resp);
        }
        return null;
    }

    public String postForm(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        // Sends the form built by the formAdd calls; post() passes 0 to send no form.
        byte[] resp = performPostNative(context, formHandle);
        if (null != resp && resp.length > 0) {
            return new String(resp);
        }
        return null;
    }

    /**
     * Called from native code during transfers; it is ignored when no callback is set.
     */
    @Keep
    public void progressCallback(long length, long successLen, float progress) {
        if (null != progressCallback) {
            progressCallback.onProgress(length, successLen, progress);
        }
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    @Keep
    public interface ProgressCallback {
        void onProgress(long length, long successLen, float progress);
    }

    /**
     * The native context is created here, so every instance owns one until close().
     */
    public InfosecHttpRequest() {
        context = createContextNative();
    }

    @Keep
    private static native int closeConnectNative(long context);

    @Keep
    private native long createContextNative();

    @Keep
    private static native void deleteContextNative(long context, InfosecHttpRequest request);

    @Keep
    private static native long formAddBufferNative(long formHandle, String name, byte[] buffer, String fileName, String fileContentType);

    @Keep
    private static native long formAddFileNative(long formHandle, String name, String fileName, String fileContentType);

    @Keep
    private static native long formFreeNative(long formHandle);

    @Keep
    private native int initConnectNative(long context);

    @Keep
    private static native String getGMSSLClientIPNative(long context);

    @Keep
    private native int performDownloadNative(long context);

    @Keep
    private native byte[] performGetNative(long context);

    @Keep
    private native byte[] performPostNative(long context, long formHandle);

    @Keep
    private native int setConfigNative(long context, InfosecHttpParam httpParam);
}
