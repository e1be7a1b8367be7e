/*
 * Serves synchronous method calls from the Flutter side: getMessage compares the request's method
 * name against a fixed set of strings and, on a match, starts an activity, edits cookies or
 * preferences, or computes a value. Answers do not travel in the returned reply, which is null.
 * Instead they are pushed back by casting the held Context to MainActivity and calling
 * sendMessageoFlutter with a map and an event name, or they arrive later as activity results keyed
 * by the request codes. Card scanning takes two steps: useCamera or useCCCameraNew starts a
 * background thread that initialises the recognizer SDK and, on success, launches a scanner for a
 * result. The Context given to the constructor must cast to both MainActivity and FlutterActivity,
 * because the branches cast it to one or the other.
 */
package Class.Base;

import Class.Activity.Live800WebActivity;
import Class.Activity.MainActivity;
import Class.Activity.WebViewActivity;
import Class.Biometrics.BiometricsActivity;
import Class.Biometrics.DL.fingerlib.utils.FingerUtils;
import Class.CMBBind.CmbBindActivity;
import Class.Login.OneKeyVerifyLogin;
import Class.PigeonHjtMessage;
import Class.WechatLogin.UMWeChatLogin;
import Class.utils.PBKDF2Util;
import Class.utils.PackageUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.huawei.agconnect.applinking.AppLinking;
import com.huawei.agconnect.applinking.ShortAppLinking;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.ICCardUtil;

import io.flutter.embedding.android.FlutterActivity;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HjtChannelApi implements PigeonHjtMessage.PigeonHjtApi {
    /**
     * Request codes passed to startActivityForResult; results are told apart by these codes, so
     * the four values must stay distinct.
     */
    private static final int REQ_CODE_CAPTURE = 10001;
    private static final int CCC_CODE_CAPTURE = 10002;
    private static final int BIOMETRICS_CAPTURE = 10003;
    private static final int CMBBIND_CAPTURE = 10004;
    /**
     * Cache for getUMChannelCode; it stays null until a lookup finds the meta-data value.
     */
    private String UmChannelCode;
    private static final String APP_KEY = "APP_KEY_PLACEHOLDER";//appkey
    /**
     * Handed both to initICCardRecognizer and to each scanner intent as EXTRA_KEY_APP_KEY, in the
     * bank-card flow and the ID-card flow alike.
     */
    private static final String BANK_APP_KEY = "BANK_APP_KEY_PLACEHOLDER";//appkey(银行卡)
    public static boolean boolCheckAppKey = true;
    /**
     * Set once in the constructor from the app's external files directory.
     */
    public String DIR_IMG_RESULT = "";
    private static final String ACTION_SETTING = "android.settings.SETTINGS";
    /**
     * Static, so one instance is shared by every HjtChannelApi; nothing in this class fills it,
     * and getReply hands out this same object.
     */
    private static final PigeonHjtMessage.HjtReply reply =new PigeonHjtMessage.HjtReply();

    /**
     * Set to true from the worker thread once recognizer init returns 0; nothing here resets it to
     * false.
     */
    private boolean boolInitOk = false;
    private Context activity;
    public HjtChannelApi(Context activity) {
        this.activity = activity;
        // Built by string concatenation, so if getExternalFilesDir returns null (no external
        // storage) the path becomes the text "null/idcardscan/".
        this.DIR_IMG_RESULT = this.activity.getExternalFilesDir(null) + "/idcardscan/";
    }

    /**
     * base64转bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        // A malformed Base64 string makes decode throw IllegalArgumentException, and bytes that
        // are not an image make decodeByteArray return null, which the caller then passes on to
        // shareImage.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 短链创建成功后触发，返回长链和短链
     */
    private void notifyShortLinkSuccess(String originalLongLink, ShortAppLinking shortAppLinking) {
        // Goes out under the same event name, "backAppLinkingUrl", as the failure path, so the
        // Flutter side tells the two apart by whether "shortUrl" is null.
        String shortUrl = shortAppLinking.getShortUrl().toString();
        Map<Object, Object> replyMap = new HashMap<>();
        replyMap.put("longUrl",originalLongLink);
        replyMap.put("shortUrl",shortUrl);
        ((MainActivity) activity).sendMessageoFlutter(replyMap,"backAppLinkingUrl");
    }

    /**
     * 最后调用短链失败后触发，返回长链
     *
     * @param originalLongLink
     */
    private void notifyShortLinkFailure(String originalLongLink, Exception e) {
        Log.i("addOnFailureListener", "addOnFailureListener failed: " + e.toString());
        Map<Object, Object> replyMap = new HashMap<>();
        replyMap.put("longUrl",originalLongLink);
        // The explicit null keeps the key present, so this map has the same two keys as the
        // success reply.
        replyMap.put("shortUrl",null);
        ((MainActivity) activity).sendMessageoFlutter(replyMap,"backAppLinkingUrl");
    }

    /**
     * 1.初始化授权-银行卡
     */
    private void initBANKRecognizer() {
        // A new thread keeps SDK initialisation off the UI thread; the Toast is posted back
        // through runOnUiThread because Toast needs a thread with a Looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A return of 0 counts as success; any other code is turned into a message by
                // commentMsgRecg for the Toast.
                final int result = ICCardUtil.initICCardRecognizer(HjtApplication.getContext(), BANK_APP_KEY);
                if (result==0){
                    boolInitOk = true;
                }else {
                    ((FlutterActivity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "授权失败 ：" + ICCardUtil.commentMsgRecg(result), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The scanner starts only on code 0; on any other code only the Toast appears and
                // no result under CCC_CODE_CAPTURE will come.
                if (result == 0) {
                    //切记不能阻塞UI线程
                    ICCardUtil.setRecognizerType(ICCardUtil.RecognizerType.bank_card);

                    // This is the bank-card scanner from the ccrengine package, not the idcardscan
                    // scanner used for ID cards; its result comes back under CCC_CODE_CAPTURE.
                    Intent intent = new Intent(activity, com.pelrofen.sdk.vpumorecardpicprekv.ccrengine.ISCardScanActivity.class);
                    intent.putExtra("EXTRA_KEY_BOOL_FLAG_SECURE", true);//屏幕截屏
                    intent.putExtra("EXTRA_KEY_SHOW_CLOSE", true);
                    intent.putExtra("EXTRA_KEY_TIPS_FONT_SIZE", 18);
                    intent.putExtra("EXTRA_KEY_TIPS_FONT_COLOR", Color.WHITE);
                    intent.putExtra("EXTRA_KEY_ORIENTATION", "ORIENTATION_HORIZONTAL");
                    intent.putExtra("EXTRA_KEY_COLOR_MATCH", Color.RED);
                    intent.putExtra("EXTRA_KEY_COLOR_NORMAL", Color.TRANSPARENT);
                    intent.putExtra("EXTRA_KEY_TIPS", "请将银行卡正面放入框内识别(仅用于填写银行卡号)");//修改提示语
                    intent.putExtra("EXTRA_KEY_APP_KEY", BANK_APP_KEY);
                    intent.putExtra("EXTRA_KEY_GET_NUMBER_IMG", true);
                    intent.putExtra("EXTRA_KEY_RESULT_DATA_NEW", true);//开启新结构的ResultData
                    ((FlutterActivity) activity).startActivityForResult(intent, CCC_CODE_CAPTURE);
                }
            }
        }).start();
    }

    /**
     * 1.初始化授权
     */
    private void initICCardRecognizer() {
        // Uses the same thread-and-Toast pattern as initBANKRecognizer, but sets the recognizer
        // type to id_card and launches the ID-card scanner under REQ_CODE_CAPTURE.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = ICCardUtil.initICCardRecognizer(HjtApplication.getContext(), BANK_APP_KEY);
                if (result==0){
                    boolInitOk = true;
                }else {
                    ((FlutterActivity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "授权失败 ：" + ICCardUtil.commentMsgRecg(result), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                if (result == 0) {
                    ICCardUtil.setRecognizerType(ICCardUtil.RecognizerType.id_card);
                    // The current time in milliseconds, turned to a string, serves as the custom
                    // path, so each scan session gets a new value; for example, a call at
                    // 1234567890123 ms gives "1234567890123".
                    ICCardUtil.setCustomPath("" + System.currentTimeMillis());

                    Intent intent = new Intent(activity, com.pelrofen.sdk.vpumorecardpicprekv.idcardscan.ISCardScanActivity.class);
                    intent.putExtra("EXTRA_KEY_CROSS_CHECK", 2);
                    intent.putExtra("EXTRA_KEY_ORIENTATION", "ORIENTATION_HORIZONTAL");
                    intent.putExtra("EXTRA_KEY_TIPS_FONT_SIZE", 18);
                    intent.putExtra("EXTRA_KEY_TIPS_FONT_COLOR", Color.WHITE);
                    intent.putExtra("EXTRA_KEY_SHOW_CLOSE", true);
                    // Colors are ARGB ints; the leading 0xff makes them fully opaque.
                    intent.putExtra("EXTRA_KEY_COLOR_MATCH", 0xff2a7df3);
                    intent.putExtra("EXTRA_KEY_COLOR_NORMAL", 0xff01d2ff);
                    intent.putExtra("EXTRA_KEY_APP_KEY", BANK_APP_KEY);
                    intent.putExtra("EXTRA_KEY_TIPS", "请将身份证放在框内识别");
                    intent.putExtra("EXTRA_KEY_SIDE_VALUE", 0);
                    intent.putExtra("EXTRA_KEY_RESULT_DATA_NEW", true);
                    ((FlutterActivity) activity).startActivityForResult(intent, REQ_CODE_CAPTURE);

                }
            }
        }).start();
    }


    /**
     * 招商银行App是否安装
     *
     * @return
     */
    private boolean isCMBAppInstalled(){
        // Presence is tested by asking PackageManager for the package cmb.pb;
        // NameNotFoundException means it is not installed, so the method returns false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo("cmb.pb", 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }

    private void callCMBApp(String url){
        // Swaps one fixed HTTPS prefix for a custom-scheme deep link and keeps everything after
        // it; for example, the prefix followed by "&x=1" becomes the deep-link text followed by
        // "&x=1". A url without that prefix passes through unchanged.
        String newUrl = url.replace("https://netpay.cmbchina.com/netpayment/BaseHttp.dll?MB_OSNPSign_Json",
                "cmbmobilebank://CMBLS/FunctionJump?action=gofuncid&funcid=0027013&requesttype=post&cmb_app_trans_parms_start=here");
        // An empty url returns before any intent is sent.
        if (TextUtils.isEmpty(url)){
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse(newUrl));
            intent.setAction(Intent.ACTION_VIEW);
            // startActivity throws ActivityNotFoundException when no app handles the scheme; the
            // catch then only logs it, so no callCMBAppResult message is sent and Flutter hears of
            // success only.
            activity.startActivity(intent);
            Map<Object, Object> replyMap = new HashMap<>();
            replyMap.put("callCMBApp","success");
            ((MainActivity) activity).sendMessageoFlutter(replyMap,"callCMBAppResult");
        } catch(Exception e) {
            Log.d("callCMBApp_ERROR", "Exception", e);
        }
    }

    /**
     * Parses str as a JSON object and reads "channel"; invalid JSON or a missing key is printed
     * and yields the empty string.
     */
    public String getChannel(String str){
        String channelStr ="";
        try {
            JSONObject jsonObject = new JSONObject(str);
            channelStr =  jsonObject.getString("channel");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channelStr;
    }

    /**
     * Each method name is tested by its own if, not else-if, but the names are all different, so
     * at most one branch runs per call and an unknown name does nothing. Every path that completes
     * returns null.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PigeonHjtMessage.HjtReply getMessage(PigeonHjtMessage.HjtRequest input) {
        if(input.getMethodName().equals("openSetting")){
            goToSystemSetting();
        }
        /*
            1.初始化友盟
         */
        if(input.getMethodName().equals("goRegisterUmeng")){
            HjtApplication.setInitUmeng();
        }
        if (input.getMethodName().equals("goVerfiyToken")) {
            new OneKeyVerifyLogin(activity).SignInit();
        }
        if(input.getMethodName().equals("goThirdPartyLoginWeChat")){
            new UMWeChatLogin(activity).login_PlatformInfo();
        }
        if(input.getMethodName().equals("goThirdPartyLogoutWeChat")){
            new UMWeChatLogin(activity).logout_PlatformInfo();
        }
        /*
            1.指纹支付
         */
        if(input.getMethodName().equals("goBiometricsSavePwd")){
            // The list order is fixed: index 0 is the trade password and index 1 the user id; both
            // must be Strings or the casts throw ClassCastException.
            List<Object> argsList = input.getRequestList();
            String tradePwdUser = (String) argsList.get(0);
            String userId = (String) argsList.get(1);
            Log.e("goBiometricsSavePwd","///"+userId);
            Intent intent = new Intent(activity, BiometricsActivity.class);
            intent.putExtra("userTradePwd",tradePwdUser);
            intent.putExtra("userId", userId);
            // The intentType picks the BiometricsActivity mode, "savePwd" here and "getPwd" in the
            // next branch; both modes use BIOMETRICS_CAPTURE as the request code.
            intent.putExtra("intentType", "savePwd");
            // 仅仅是获取结果
            ((MainActivity) activity).startActivityForResult(intent, BIOMETRICS_CAPTURE);
        }
        if(input.getMethodName().equals("goBiometricsReturnTradePwd")){
            // Here the user id comes from the content string, not from the request list as in the
            // savePwd branch.
            String userIdStr = input.getContentStr();
            Intent intent = new Intent(activity, BiometricsActivity.class);
            intent.putExtra("intentType", "getPwd");
            intent.putExtra("userId", userIdStr);
            ((MainActivity) activity).startActivityForResult(intent, BIOMETRICS_CAPTURE);
        }
        //清除webview缓存
        if(input.getMethodName().equals("clearWebViewCookie")){
            // CookieSyncManager.getInstance needs createInstance to have run first;
            // removeAllCookie then clears every WebView cookie and sync flushes the change.
            CookieSyncManager.createInstance(activity);
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
        //腾讯客服
        if(input.getMethodName().equals("gotucao")){
            // Device text has the form "Android:maker:model", for example "Android:Acme:X1".
            String clientInfo = "Android:"+Build.MANUFACTURER+":"+Build.MODEL;
            String clientVersion = PackageUtils.getVersionName(activity);
            List<Object> argsList = input.getRequestList();
            // Entries 0 and 1 are inserted with their labels, as they stand and with no separator
            // between the two parts.
            String customInfo = "用户名称-"+argsList.get(0)+"用户id-"+argsList.get(1);
            // The form body is three key=value pairs joined by &; it goes out with
            // WEBVIEW_SKIP_TYPE 2, the same value openWebView's feedback option uses together with
            // its post data.
            String postData = "clientInfo="+clientInfo+"&clientVersion="+clientVersion+"&customInfo="+customInfo;
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("WEBVIEW_SKIP_TYPE",2);//post请求
            intent.putExtra("WEBVIEW_POSTDATA",postData);
            intent.putExtra("WEBVIEW_INTENT_URL", "https://support.qq.com/product/310488");
            activity.startActivity(intent);
        }

        //获取密码PBKDF2
        if(input.getMethodName().equals("goPBKDF2Password")){
            // The request map holds "uid" and "password". The "uid" value must be an Integer, or
            // the unboxing cast fails. The uid string serves as the second argument, the salt, in
            // getEncryptedPassword.
            Map<Object,Object> argsList = input.getRequestMap();
            int uid = (int) argsList.get("uid");
            String password = (String) argsList.get("password");
            PBKDF2Util pbkdf2Util = new PBKDF2Util();
            // On InvalidKeySpecException or NoSuchAlgorithmException nothing is sent, so Flutter
            // gets no PBKDF2PSD event.
            try {
                String encoredPass = pbkdf2Util.getEncryptedPassword(password,String.valueOf(uid));
                Map<Object, Object> replyMap = new HashMap<>();
                replyMap.put("PBKDF2Password",encoredPass);
                ((MainActivity) activity).sendMessageoFlutter(replyMap,"PBKDF2PSD");
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            }
        }
        /*
            3.上传身份证方式 Id,Bankcard
         */
        if(input.getMethodName().equals("authIdCard")){//Id
            // Both scan entries only start the background init; the scan result arrives later as
            // an activity result, not in this call's reply.
            useCamera();
        }
        if(input.getMethodName().equals("authCCCard")){//CCC
            useCCCameraNew();
        }
        /*
            5.获取 UMPushChannel of Offline (接收到的指令)
         */
        if(input.getMethodName().equals("goUMPushMessageChannel")){
            // The private preferences file "hjtSharePreferences" is also read by goUMDeviceToken
            // and by the async IMHttpInitResult call.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("hjtSharePreferences", activity.MODE_PRIVATE);
            String pushMessageStr = sharedPreferences.getString("pushMessage","");
            if (!TextUtils.isEmpty(pushMessageStr) && pushMessageStr.length()>0){
                Map<Object, Object> replyMap = new HashMap<>();
                replyMap.put("messageData",pushMessageStr);
                ((MainActivity) activity).sendMessageoFlutter(replyMap,"offLineUMPushInfo");
                // Clearing the value to the empty string after sending means each stored message
                // goes out once; commit writes synchronously, so a call right after this one finds
                // it empty and sends nothing.
                sharedPreferences.edit().putString("pushMessage","").commit();
            }
        }
        /*
            6.获取下载渠道信息
         */
        if(input.getMethodName().equals("goDownloadChannel")){
            String channel_value = getUMChannelCode(activity);
            // A missing channel is replaced by a single space, so Flutter always gets a non-empty
            // value; for example, no UMENG_CHANNEL meta-data gives " ".
            if (TextUtils.isEmpty(channel_value)) {
                channel_value = " ";
            }
            Map<Object, Object> replyMap = new HashMap<>();
            replyMap.put("value",channel_value);
            ((MainActivity) activity).sendMessageoFlutter(replyMap,"downLoadChannelStr");
        }
        /*
            7.获取Device_Token
         */
        if(input.getMethodName().equals("goUMDeviceToken")){
            SharedPreferences sharedPreferences = activity.getSharedPreferences("hjtSharePreferences", activity.MODE_PRIVATE);
            // Unlike the push message, an absent token is still sent, as the empty string.
            String deviceTokenStr = sharedPreferences.getString("deviceToken","");
            Map<Object, Object> replyMap = new HashMap<>();
            replyMap.put("value",deviceTokenStr);
            ((MainActivity) activity).sendMessageoFlutter(replyMap,"deviceTokenStr");
        }
        if(input.getMethodName().equals("getBiometricsTypeTouchID")){
            String type_touchID ;
            if (FingerUtils.hasEnrolledFingerPrints(activity) && (FingerUtils.hasEnrolledFingerPrints(activity))) {
                type_touchID = "1";//表示指纹
            }else {
                type_touchID = "2";//表示其他方式
            }
            Map<Object, Object> replyMap = new HashMap<>();
            replyMap.put("value",type_touchID);
            ((MainActivity) activity).sendMessageoFlutter(replyMap,"goBiometricsTouchID");
        }
        /*
            9.在线客服
         */
        if(input.getMethodName().equals("startServiceLive800")){
            // Indexes 0, 1 and 2 are the URL, the user name and the user id;
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the held Context is not an
            // Activity.
            List<Object> argsList = input.getRequestList();
            Intent intent = new Intent(activity, Live800WebActivity.class);
            intent.putExtra("web_url",(String)argsList.get(0));
            intent.putExtra("userName", (String) argsList.get(1));
            intent.putExtra("userId", (String) argsList.get(2));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        if(input.getMethodName().equals("openWebView")){
            List<Object> argsList = input.getRequestList();
            String urlStr = (String) argsList.get(0);
            /*
                option :
                    default 初始化头部
                    feedback 帮助与提问(用于用户提问)post form
                    tencentAuthCode 腾讯客服(需要先获取授权码)
             */
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("WEBVIEW_INTENT_URL", urlStr);
            // Index 1 selects the mode. An unmatched option adds no skip type or title but still
            // opens the page. The feedback option also reads index 3 for the post data, while
            // default and tencentAuthCode read only up to index 2.
            if(((String) argsList.get(1)).equals("default")){
                intent.putExtra("WEBVIEW_SKIP_TYPE",1);
                intent.putExtra("title",(String)argsList.get(2));
            }
            if(((String) argsList.get(1)).equals("feedback")){
                intent.putExtra("WEBVIEW_SKIP_TYPE",2);
                intent.putExtra("title",(String)argsList.get(2));
                intent.putExtra("WEBVIEW_POSTDATA",(String)argsList.get(3));
            }
            if(((String) argsList.get(1)).equals("tencentAuthCode")){
                intent.putExtra("WEBVIEW_SKIP_TYPE",3);
                intent.putExtra("title",(String)argsList.get(2));
            }
            activity.startActivity(intent);
        }
        ///发起邀约分享
        if(input.getMethodName().equals("goLinkInvite")){
            // The whole list is passed on as List<String> through an unchecked double cast; no
            // element is checked here, so a non-String entry throws ClassCastException only where
            // share reads it as a String.
            List<Object> argsList = input.getRequestList();
            ((MainActivity) activity).share("",(List<String>) (List<?>) argsList);

        }
        ///分享PDF
        if(input.getMethodName().equals("sharePDF")){
            List<Object> argsList = input.getRequestList();
            ((MainActivity) activity).share("pdf",(List<String>) (List<?>) argsList);
        }
        ///发起邀约分享生成图片
        if(input.getMethodName().equals("goLinkInviteImage")){
            List<Object> argsList = input.getRequestList();
            Log.i("goLinkInviteImageList", "" + argsList.get(0));
            // Index 0 is the Base64 image data; index 1 goes to shareImage as its first argument,
            // next to the decoded Bitmap.
            Bitmap image = base64ToBitmap((String) argsList.get(0));
            ((MainActivity) activity).shareImage((String) argsList.get(1),image);
        }
        ///友盟小程序
        if(input.getMethodName().equals("goLinkInviteUMMin")){
            List<Object> argsList = input.getRequestList();
            ((MainActivity) activity).shareUMMin((List<String>) (List<?>) argsList);
        }
        if(input.getMethodName().equals("goLinkJumpUMMin")){
            List<Object> argsList = input.getRequestList();
            ((MainActivity) activity).openUMMin((String) argsList.get(0));
        }
        if(input.getMethodName().equals("goLinkJumpWXKF")){
            List<Object> argsList = input.getRequestList();
            ((MainActivity) activity).openWXKF((String) argsList.get(0));
        }
        if(input.getMethodName().equals("goBindCardCMB")){
            List<Object> argsList = input.getRequestList();
            Intent intent = new Intent(activity, CmbBindActivity.class);
            // The bind page URL is at index 0; the outcome comes back under CMBBIND_CAPTURE.
            intent.putExtra("cmbankUrl", (String) argsList.get(0));
            ((MainActivity) activity).startActivityForResult(intent, CMBBIND_CAPTURE);
        }
        if(input.getMethodName().equals("goInstallPlugin")){
            List<Object> argsList = input.getRequestList();
            ((MainActivity) activity).checkIsAndroidO((String) argsList.get(0),(String) argsList.get(1));

        }
        if(input.getMethodName().equals("goUnknownAppSources")){
            // The "package:" URI points the unknown-sources settings screen at this app; the
            // result comes back under MainActivity.APK_DOWNLOAD.
            Uri packageUri = Uri.parse("package:" + activity.getPackageName());
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
            ((MainActivity) activity).startActivityForResult(intent, MainActivity.APK_DOWNLOAD);
        }
        if(input.getMethodName().equals("delectCacheWebView")){
            try {
                // deleteDatabase returns false instead of throwing when a file is absent, so a
                // missing first file does not stop the second delete.
                activity.deleteDatabase("webview.db");
                activity.deleteDatabase("webviewCache.db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(input.getMethodName().equals("appLinkingUrl")){
            List<Object> argsList = input.getRequestList();
            String originalLongLink = (String) argsList.get(0);
            // MainActivity first builds an AppLinking builder from the given link and then derives
            // the long URL from it; that derived URL, not originalLongLink, is shortened and
            // reported in both callbacks.
            AppLinking.Builder builder = ((MainActivity) activity).createAppLinking(originalLongLink);
            // buildShortAppLinking runs asynchronously, so this branch returns at once; the
            // success or failure listener later sends backAppLinkingUrl.
            String longUrl = ((MainActivity) activity).getLongUrlHw(builder);
            // 创建短链
            AppLinking.newBuilder()
                    .setLongLink(Uri.parse(longUrl))
                    .buildShortAppLinking()
                    .addOnSuccessListener(shortAppLinking -> notifyShortLinkSuccess(longUrl, shortAppLinking))
                    .addOnFailureListener(e -> notifyShortLinkFailure(longUrl, e));
        }
        if (input.getMethodName().equals("hwAccountLogin")){
            ((MainActivity) activity).signInCode();
        }
        if (input.getMethodName().equals("supportHWCoreService")){
            //获取华为服务版本
            String isSupportHWCoreService = "-1";
            // Sends "0" when the package com.huawei.hwid is installed and "-1" otherwise; the
            // version string itself is not sent.
            if (getHmsVersion() != null){
                isSupportHWCoreService = "0";
            }
            Map<Object, Object> replyMap = new HashMap<>();
            replyMap.put("isSupport",isSupportHWCoreService);
            ((MainActivity) activity).sendMessageoFlutter(replyMap,"supportHWCoreService");
        }
        if (input.getMethodName().equals("removeHwLogin")){
            ((MainActivity) activity).cancelAuthorization();
        }
        return null;
    }
    /**
     * Returns the shared static reply, which nothing in this class fills.
     */
    public PigeonHjtMessage.HjtReply getReply() {
        return reply;
    }

    /**
     * get Channel_Value
     *
     * @return String(umeng Channel_Value)
     */
    public String getUMChannelCode(Context activity) {
        // Meta-data is looked up only while the cache is empty. A found value is kept for later
        // calls, but an absent one leaves the cache empty, so each later call queries
        // PackageManager again. The Context parameter shadows the field of the same name.
        if (TextUtils.isEmpty(UmChannelCode)) {
            if (activity == null) return null;
            try {
                PackageManager packageManager = activity.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = applicationInfo.metaData;
                if (bundle != null) {
                    // Bundle.getString returns null when the key is missing or holds a non-string
                    // value, for example a purely numeric meta-data value, which Android stores as
                    // a number.
                    UmChannelCode = bundle.getString("UMENG_CHANNEL");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return UmChannelCode;
    }

    public void goToSystemSetting(){
        // "android.settings.SETTINGS" is the value of Settings.ACTION_SETTINGS; NEW_TASK is set
        // for the same reason as in startServiceLive800.
        Intent intent = new Intent(ACTION_SETTING);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);

    }

    /**
     * 获取华为HMS版本
     *
     * @return 已安装返回HMS版本号，反之返回null
     */
    public String getHmsVersion() {

        try {
            PackageManager packageManager = activity.getPackageManager();
            // Presence of the package is the test: NameNotFoundException lands in the catch and
            // yields null; an installed package whose versionName is null also yields null, which
            // supportHWCoreService reads as "-1".
            PackageInfo mPackageInfo = packageManager.getPackageInfo("com.huawei.hwid", 0);
            Log.i("ssssssss", "Current HMS APK version: " + mPackageInfo.versionName);
            return mPackageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 银行卡识别
     */
    public void useCCCameraNew() {
            // The scan starts asynchronously, so this returns before any scanner appears.
            initBANKRecognizer();
    }

    public void useCamera() {

            // Same as useCCCameraNew, but for the ID-card scanner.
            initICCardRecognizer();

    }


}
