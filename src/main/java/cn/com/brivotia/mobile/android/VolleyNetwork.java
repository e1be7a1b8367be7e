/*
 * Provides the NetworkInterface transport. JSON GET and POST go through a Volley RequestQueue,
 * while downloads and uploads go to task objects along with the trust certificate. Whether
 * trustCert is empty decides two things: the scheme from getExactHost, and whether the queue uses
 * TrustCertHurlStack, which opens connections through InfosecURLStreamHandler and hands them the
 * certificate. The queue is built once in the constructor, so the certificate choice is fixed per
 * instance. Timeout is read whenever a request or connection is created, so setTimeout affects
 * only later requests. Two listener classes adapt Volley results to NetworkCallback.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.net.DownloadTask;
import cn.com.brivotia.mobile.android.net.FileUploadTask;
import cn.com.brivotia.mobile.android.net.InfosecHttpsURLConnection;
import cn.com.brivotia.mobile.android.net.InfosecURLStreamHandler;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.volley.AuthFailureError;
import cn.com.brivotia.volley.DefaultRetryPolicy;
import cn.com.brivotia.volley.NoConnectionError;
import cn.com.brivotia.volley.ParseError;
import cn.com.brivotia.volley.RedirectError;
import cn.com.brivotia.volley.Request;
import cn.com.brivotia.volley.RequestQueue;
import cn.com.brivotia.volley.Response;
import cn.com.brivotia.volley.ServerError;
import cn.com.brivotia.volley.TimeoutError;
import cn.com.brivotia.volley.VolleyError;
import cn.com.brivotia.volley.toolbox.HurlStack;
import cn.com.brivotia.volley.toolbox.Volley;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONObject;

public class VolleyNetwork extends NetworkInterface {

    private Context context;
    private RequestQueue requestQueue;

    private String trustCert;
    /**
     * Milliseconds, used as Volley's initial timeout and as the connection's socket timeouts; it
     * is 0 until setTimeout is called.
     */
    private int    timeout;
    private String host;

    public VolleyNetwork(Context context, String host, String trustCert) {
        this.context      = context;
        this.host         = host;
        this.trustCert    = trustCert;
        // trustCert must be set before this call, since createRequestQueue reads the field to pick
        // the stack.
        this.requestQueue = createRequestQueue(context);
    }

    @Override
    protected void doDownload(String url, String filename, File targetPath, NetworkDownloadCallback callback) {
        // The url is passed as given, without getExactHost in front, unlike the JSON requests;
        // trustCert goes along as the third execute argument.
        cn.com.brivotia.mobile.android.net.DownloadTask downloadTask = new DownloadTask(targetPath, callback);
        downloadTask.execute(url, filename, trustCert);
    }


    @Override
    protected void doHTTPGet(String url, Map<String, String> params, NetworkCallback<JSONObject> callback) {
        // a GET carries its parameters in the query
        Uri.Builder exactPath = Uri.parse(getExactHost().concat(url)).buildUpon();
        // params must not be null; Uri.Builder percent-encodes each entry, so url "/list" with
        // {page=2} becomes the exact host plus "/list?page=2".
        for (Map.Entry<String, String> param : params.entrySet()) {
            exactPath.appendQueryParameter(param.getKey(), param.getValue());
        }
        cn.com.brivotia.mobile.android.net.JsonObjectRequest request =
            new cn.com.brivotia.mobile.android.net.JsonObjectRequest(Request.Method.GET, exactPath.build().toString(), params,
                new VolleySuccessListener(callback), new VolleyErrorListener(callback));
        // Only plain-HTTP requests get the timeout here, with default retries and backoff; with a
        // certificate the request keeps its default policy and TrustCertHurlStack sets the timeout
        // on each connection instead.
        if (TextUtils.isEmpty(trustCert)) request.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    protected void doHTTPPost(String url, Map<String, String> params, NetworkCallback<JSONObject> callback) {
        // Unlike GET, nothing is added to the path; params go only to the request object.
        String exactPath = getExactHost().concat(url);
        cn.com.brivotia.mobile.android.net.JsonObjectRequest request =
            new cn.com.brivotia.mobile.android.net.JsonObjectRequest(Request.Method.POST, exactPath, params,
                new VolleySuccessListener(callback), new VolleyErrorListener(callback));
        if (TextUtils.isEmpty(trustCert)) request.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    protected void doUpload(String url, String filename, File targetFile, Map<String, String> params, NetworkUploadCallback callback) {
        cn.com.brivotia.mobile.android.net.FileUploadTask fileUploadTask = new FileUploadTask(targetFile, params, callback);
        fileUploadTask.execute(url, filename, trustCert);
    }

    @Override
    public String getExactHost() {
        // Empty or null trustCert gives http, otherwise https; host is used verbatim, so any port
        // must already be part of it.
        return (TextUtils.isEmpty(trustCert) ? "http" : "https").concat( "://").concat(host);
    }

    @Override
    public String getSSLTrustCert() {
        return trustCert;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    private RequestQueue createRequestQueue(Context context) {
        return TextUtils.isEmpty(trustCert) ? Volley.newRequestQueue(context)
        : Volley.newRequestQueue(context,new TrustCertHurlStack());
    }

    private final class VolleyErrorListener implements Response.ErrorListener {

        private final NetworkCallback callback;

        VolleyErrorListener(NetworkCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            String logMsg = "onErrorResponse: ".concat(error.toString());
            // Known error types map to fixed messages, tested in this order; anything else gets a
            // generic message with getMessage appended, and String.valueOf turns a null message
            // into the text "null".
            String errorMsg = error instanceof ParseError ? "响应数据解析失败"
                : error instanceof AuthFailureError ? "网络请求认证失败"
                : error instanceof ServerError ? "服务器返回错误的响应"
                : error instanceof RedirectError ? "请求被重定向"
                : error instanceof TimeoutError ? "请求超时"
                : error instanceof NoConnectionError ? "无法连接到服务器"
                : "网络请求失败，原因:".concat(String.valueOf(error.getMessage()));
            callback.onFailed(errorMsg);
        }
    }

    private final class VolleySuccessListener implements Response.Listener<JSONObject> {

        private final NetworkCallback<JSONObject> callback;

        VolleySuccessListener(NetworkCallback<JSONObject> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject response) {
            callback.onSucceed(response);
        }
    }

    private final class TrustCertHurlStack extends HurlStack {

        @Override
        protected HttpURLConnection createConnection(URL url)  {
            InfosecURLStreamHandler handler = new InfosecURLStreamHandler();

            URLConnection con = handler.openConnection(url);
            // Both timeouts read the shared field at connect time, so the latest setTimeout value
            // applies.
            con.setReadTimeout(timeout);
            con.setConnectTimeout(timeout);
            // Only the Infosec HTTPS connection receives the certificate; any other connection is
            // returned without it.
            if (con instanceof InfosecHttpsURLConnection || con.getClass() == InfosecHttpsURLConnection.class) {
                ((InfosecHttpsURLConnection) con).setTrustCert(trustCert);
            }
            return (HttpURLConnection) con;
        }
    }
}
