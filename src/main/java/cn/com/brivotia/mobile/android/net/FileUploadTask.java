/*
 * Uploads one file as a multipart form on a background thread and reports start, progress and
 * outcome to a NetworkUploadCallback on the UI thread. doInBackground returns a StringBuilder for
 * a successful response body and a String for any failure, and onPostExecute tells the two apart
 * by type. execute takes the server URL at index 0 and the CA file at index 2.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;

import java.io.File;
import java.util.Map;

/**
 * 以表单上传文件（文件字段名为 file），参数逐项加入表单。
 */
public class FileUploadTask extends AsyncTask<String, Integer, Object> {
    private File targetFile;
    private Map<String, String> params;
    private NetworkInterface.NetworkUploadCallback callback;

    public FileUploadTask(File targetFile, Map<String, String> params, NetworkInterface.NetworkUploadCallback callback) {
        this.targetFile = targetFile;
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... args) {
        // A missing file fails before any connection is made.
        if (!targetFile.exists()) {
            return "文件不存在，上传失败";
        }
        InfosecHttpParam httpParam = new InfosecHttpParam();
        httpParam.setServerURL(args[0]);
        httpParam.setCaFile(args[2]);
        InfosecHttpRequest mHttpRequest = new InfosecHttpRequest();
        mHttpRequest.setProgressCallback(new InfosecHttpRequest.ProgressCallback() {
            @Override
            public void onProgress(long uploadedSize, long totalSize, float progressPercent) {
                // publishProgress hands the counts to onProgressUpdate, which runs on the UI
                // thread.
                publishProgress((int) uploadedSize, (int) totalSize);
            }
        });
        mHttpRequest.formAddFile("file", targetFile.getPath(), "application/octet-stream");
        if (params != null) {
            for (Map.Entry<String, String> kv : params.entrySet()) {
                // Each value is sent as bytes in the platform's default charset.
                mHttpRequest.formAddBuffer(kv.getKey(), kv.getValue().getBytes(), null, null);
            }
        }
        String response = mHttpRequest.postForm(httpParam);
        if (response == null) {
            // A transport failure becomes the text "errNo:errMsg".
            return mHttpRequest.getErrNo() + ":" + mHttpRequest.getErrMsg();
        }
        // A page the server answers with an HTTP error is a failure, as DownloadTask reports it.
        if (mHttpRequest.responseCode != 200) {
            // A 404 page, for example, gives "404:HTTP 404".
            return mHttpRequest.responseCode + ":HTTP " + mHttpRequest.responseCode;
        }
        // Wrapping a successful body in a StringBuilder keeps it apart from error messages, which
        // are plain Strings.
        return new StringBuilder(response);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // [0] is bytes sent and [1] the total, as published above.
        callback.onProgress(progress[0], progress[1]);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (result instanceof StringBuilder) {
            callback.onSucceed(result.toString());
        } else {
            callback.onFailed(String.valueOf(result));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
    }
}
