/*
 * Runs a file download on a background thread and reports the outcome to a
 * NetworkDownloadCallback. doInBackground re-encodes the values in the URL's query and hands the
 * URL, a CA file and a target path to InfosecHttpRequest. It returns either the saved File or a
 * failure, which is an error string or the URL exception. Progress from the request is published
 * as int pairs and forwarded to the callback on the UI thread. onPostExecute sends the result to
 * onSucceed or onFailed based on its runtime type.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 文件下载的异步任务
 */
public class DownloadTask extends AsyncTask<String, Integer, Object> {
    /**
     * Directory that receives the file; doInBackground creates it with mkdirs if it is missing.
     */
    private File targetDir;
    private NetworkInterface.NetworkDownloadCallback callback;

    public DownloadTask(File saveDir, NetworkInterface.NetworkDownloadCallback callback) {
        this.targetDir = saveDir;
        this.callback = callback;
    }

    /**
     * 开启一个异步线程进行下载操作
     *
     * @param args 依次为下载地址、文件名、CA证书
     * @return 下载的文件，或失败原因。
     */
    @Override
    protected Object doInBackground(String... args) {
        URL url = null;
        String urlApi = args[0];
        try {
            url = new URL(urlApi);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // The exception itself becomes the result, so onPostExecute can report its message
            // through onFailed.
            return e;
        }
        String query = url.getQuery();
        if (!TextUtils.isEmpty(query)) {
            String[] paras = query.split("&");
            if (paras != null && paras.length > 0) {
                for (String p : paras) {
                    // The value is everything after the first '='. For a pair without '=', indexOf
                    // gives -1, so the whole pair is taken as the value. For example, 'name=a b'
                    // yields 'a b', which is encoded as 'a+b'.
                    String v = p.substring(p.indexOf('=') + 1, p.length());
                    String enV = URLEncoder.encode(v);
                    // Swaps the raw pair text in the full URL string for the pair with its encoded
                    // value, rebuilding urlApi one pair at a time.
                    urlApi = urlApi.replace(p, p.replace(v, enV));
                }
            }
        }
        String fileName = args[1];
        InfosecHttpParam httpParam = new InfosecHttpParam();
        httpParam.setServerURL(urlApi);
        httpParam.setCaFile(args[2]);
        // Creates the save directory and any missing parents before the file path is passed to the
        // request.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        File saveFile = new File(targetDir, fileName);
        httpParam.setFilePath(saveFile.getPath());

        InfosecHttpRequest mHttpRequest = new InfosecHttpRequest();
        mHttpRequest.setProgressCallback(new InfosecHttpRequest.ProgressCallback() {
            // Sizes arrive as long and are cast to int for publishProgress, which delivers them to
            // onProgressUpdate on the UI thread.
            @Override
            public void onProgress(long downloadedSize, long totalSize, float progressPercent) {
                // 将从底层获得的数据进行强转
                publishProgress((int)downloadedSize, (int)totalSize);
            }
        });

        // On failure, the error number and message are read before close, and the result has the
        // form 'errNo:errMsg'.
        if (!mHttpRequest.downloadFile(httpParam)) {
            String errNo = String.valueOf(mHttpRequest.getErrNo());
            String errMsg = mHttpRequest.getErrMsg();
            mHttpRequest.close();
            return errNo + ":" + errMsg;
        }
        mHttpRequest.close();

        // A reported success is still checked against the file on disk, and a missing or empty
        // file becomes a failure string.
        if (!saveFile.exists()) {
            return "文件不存在，下载失败";
        }

        if (saveFile.length() <= 0) {
            return "文件大小错误，下载失败";
        }
        return saveFile;
    }

    /**
     * 更新下载进度
     * @param progress 已下载大小与总大小。
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // progress[0] is the downloaded size and progress[1] the total, in the order they were
        // given to publishProgress.
        callback.onProgress(progress[0], progress[1]);
    }

    /**
     * 执行后续操作
     * @param result 表示后台计算结果。
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The result type decides the route. A File means success, a String is passed on as the
        // reason, and for an Exception its message is used. Any other value, including null,
        // reaches no callback.
        if (result instanceof File) {
            callback.onSucceed((File) result);
        } else if (result instanceof String) {
            callback.onFailed((String) result);
        } else if (result instanceof Exception) {
            Exception e = (Exception) result;
            callback.onFailed(e.getMessage());
        }
    }

    /**
     * 任务开始前通知下载回调
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
    }
}
