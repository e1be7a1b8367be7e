/*
 * Handles a request whose reply is JSON. The constructor passes method, URL and error listener to
 * the Request base and keeps the form parameters and the success listener. The reply body is
 * decoded with the charset from its headers and parsed into a JSONObject, with cache data from
 * parseCacheHeaders. A bad charset or bad JSON becomes a ParseError result, and a parsed object
 * reaches the listener through deliverResponse.
 */
package cn.com.brivotia.mobile.android.net;

import cn.com.brivotia.volley.NetworkResponse;
import cn.com.brivotia.volley.ParseError;
import cn.com.brivotia.volley.Request;
import cn.com.brivotia.volley.Response;
import cn.com.brivotia.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器返回的数据，对Json请求的封装
 */
public class JsonObjectRequest extends Request<JSONObject> {
    /**
     * 请求回调接口
     */
    private Response.Listener<JSONObject> listener;

    /**
     * 请求参数
     */
    private Map<String, String> params;


    /**
     * 对父构造方法进行初始化，获取请求参数
     *
     * @param method 请求方式
     * @param url 请求地址
     * @param params 请求参数
     * @param listener 请求成功回调
     * @param errorListener 请求失败回调
     */
    public JsonObjectRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    /**
     * 返回请求参数
     */
    @Override
    protected Map<String, String> getParams() {
        // Returns the map given to the constructor as is, so it may be null.
        return params;
    }

    /**
     * 将响应数据解析为JSONObject
     *
     * @param response 服务器的网络响应数据。
     * @return 解析后的响应。
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers through parseCharset, and cache metadata
            // for the result is derived from the same response.
            String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(str), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * 回调成功的响应数据
     * @param response The parsed response to deliver
     */
    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
