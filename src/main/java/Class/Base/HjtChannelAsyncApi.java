/*
 * Serves asynchronous calls from Flutter. For "IMMHttpRequest" it turns Flutter's header and
 * parameter maps into String maps and registers the member with IMSHttpHelper; once registration
 * succeeds, it passes the request and result to OkHttpManager, which must then complete result.
 * For "IMHttpInitResult" it reads a stored boolean and answers at once. The constructor creates
 * the helper and fetches the PIN through PinCodeManager, in that order, before any call can
 * arrive.
 */
package Class.Base;

import Class.IMSHTTP.IMSHttpHelper;
import Class.IMSHTTP.OkHttpManager;
import Class.IMSHTTP.PinCodeManager;
import Class.PigeonHjtMessageAsync;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handles async Flutter calls. Replies go through result, so every branch that does not call
 * result.success or result.error leaves the Flutter future unresolved.
 */
public class HjtChannelAsyncApi implements PigeonHjtMessageAsync.PigeonAsyncApi {

    private IMSHttpHelper helper;
    private String mPIN;
    private Context activity;

    public HjtChannelAsyncApi(Context activity) {
        this.activity = activity;
        this.helper = new IMSHttpHelper(this.activity);
        this.mPIN = PinCodeManager.getOrCreatePinCode(this.activity);
    }

    @Override
    public void getMessageAsync(PigeonHjtMessageAsync.asyncRequest asyncInput, PigeonHjtMessageAsync.Result<PigeonHjtMessageAsync.asyncReply> result) {
        if (asyncInput.getMethodName().equals("IMMHttpRequest")) {
               try {
                Map<Object , Object> header_map_flutter = asyncInput.getHeaderMap();
                Map<Object , Object> para_map_flutter = asyncInput.getRequestMap();

                Map<String , String> header_map = new HashMap<String, String>();
                Map<String , String> para_map = new HashMap<String, String>();
                // 如果header_map_flutter为空判断
                if (header_map_flutter == null){
                    // A null header map is answered with an error and sends nothing.
                    result.error(new IllegalArgumentException("headerMap is null"));
                    return;
                }
               //遍历header_map_flutter
                for (Object s : header_map_flutter.keySet()) {
                    // Keys and values become strings through String.valueOf, so a null value turns
                    // into the text "null" and an Integer 5 into "5".
                    header_map.put(String.valueOf(s),String.valueOf(header_map_flutter.get(s)));
                }
                //遍历para_map_flutter
                if(para_map_flutter!=null){
                    for (Object s : para_map_flutter.keySet()) {
                        para_map.put(String.valueOf(s),String.valueOf(para_map_flutter.get(s)));
                    }
                }
                // TreeMap sorts parameters by key in natural String order, so {b=2, a=1} becomes
                // {a=1, b=2}; the sorted map is what is sent.
                TreeMap<String,String> sortedParams = new TreeMap<>(para_map);
                final String url = asyncInput.getContentStr();
                // Request list index 0 is the HTTP method and index 1 the member code; the url
                // comes from the content string.
                final String httpMethod = (String) asyncInput.getRequestList().get(0);
                final String original_memberCode = (String) asyncInput.getRequestList().get(1);
                // The member code must be at least 4 characters long, or substring throws. The
                // catch below then answers with the error.
                final String regUserid = original_memberCode.substring(0,4);

                // Registration reports back through error or success; only the error path
                // completes result itself, while success leaves that to OkHttpManager.
                IMSHttpHelper.registerUser(this.activity,original_memberCode, regUserid, new IMSHttpHelper.RegisterListener() {

                    @Override
                    public void error(String message) {
                        // On registration failure a Toast is shown and result is completed with the error.
                        Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
                        result.error(new Exception(message));
                    }

                    @Override
                    public void success(String userName,String pin) {
                        // The method is matched case-sensitively on "get" and "post"; any other
                        // value, such as "GET", sends nothing.
                        if (httpMethod.equals("get")){
                            OkHttpManager.getInstance(activity).doOkhttpGet(userName, pin, url, header_map, sortedParams, result);
                        }
                        if (httpMethod.equals("post")){
                            OkHttpManager.getInstance(activity).doOkhttpPost(userName, pin, url, header_map, sortedParams, result);
                        }
                    }
                });
            } catch (Exception exception) {
                exception.printStackTrace();
                result.error(exception);
            }
        }
        //获取IM初始化结果
        if(asyncInput.getMethodName().equals("IMHttpInitResult")){
            // Reads from the same "hjtSharePreferences" file the synchronous API uses; the reply
            // map holds a Boolean under "result".
            boolean connect = activity.getSharedPreferences("hjtSharePreferences", activity.MODE_PRIVATE).getBoolean("ImHttpInitResult",false);//默认失败
            HashMap<Object, Object> replyMap = new HashMap<>();
            PigeonHjtMessageAsync.asyncReply asyncReply = new PigeonHjtMessageAsync.asyncReply();
            replyMap.put("result",connect);
            asyncReply.setReplyMap(replyMap);

            result.success(asyncReply);
        }
    }
}
