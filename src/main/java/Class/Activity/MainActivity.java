/*
 * Hosts the Flutter UI and connects it to native features: share cards, images and mini-program
 * links through the Umeng share SDK, APK installation, results from capture and sign-in screens,
 * and HMS/AGConnect setup. configureFlutterEngine registers the plugins and Pigeon host APIs and
 * creates eventApi. Native results are packed into a Map, tagged with a "methodname" key by
 * sendMessageoFlutter, and pushed to Dart. sendMessageoFlutter therefore needs
 * configureFlutterEngine to have run first. Install state (apkPath, apkNumber) is stored by
 * checkIsAndroidO and read later by installApk and the permission callback, and
 * cancelAuthorization relies on the service that signInCode creates.
 */
package Class.Activity;

import Class.Base.HjtApplication;
import Class.Base.HjtChannelApi;
import Class.Base.HjtChannelAsyncApi;
import Class.Logan.FlutterLoganPlugin;
import Class.PigeonHjtMessage;
import Class.PigeonHjtMessageAsync;
import Class.HjtMessageApiSetup;
import Class.AsyncMessageApiSetup;
import Class.utils.UmengCommonSdkPlugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.applinking.AGConnectAppLinking;
import com.huawei.agconnect.applinking.AppLinking;
import com.huawei.agconnect.appmessaging.AGConnectAppMessaging;
import com.huawei.agconnect.common.api.AGCInstanceID;
import com.huawei.agconnect.common.network.AccessNetworkManager;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.huawei.hms.analytics.HiAnalyticsTools;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.pelrofen.sdk.vpumorecardpicprekv.ccrengine.CCREngine;
import com.pelrofen.sdk.vpumorecardpicprekv.idcardscan.ResultData;
import com.pengyang.retail.hjt_plus_flutter.R;
import com.samuel.biometriclibrary.util.ToastUtil;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each share method rebuilds one of the three media fields just before sharing, and all share
 * results go to the single umShareListener below; activity results and permission results are
 * dispatched by request code in the two callbacks further down.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MainActivity extends FlutterActivity implements HjtApplication.PushTarget {
    /**
     * Web card built by setData; it is replaced on every share call and never cleared afterwards.
     */
    private UMWeb mShareContent;
    private UMImage mShareContentImage;
    private UMMin mShareUMMin;
    /**
     * Created in configureFlutterEngine; every native-to-Dart message goes through it, so it is
     * null until the engine has been configured.
     */
    public PigeonHjtMessage.PigeonHjtEventApi eventApi;
    public PigeonHjtMessageAsync.PigeonHjtEventApi eventAsyncApi;
    public HjtChannelApi api;
    /**
     * Taken from the channel API's getReply after HjtMessageApiSetup has run, in
     * configureFlutterEngine.
     */
    public PigeonHjtMessage.HjtReply baseReply;
    /**
     * These four request codes are matched in onActivityResult, so they must stay distinct from
     * each other, from APK_DOWNLOAD, from the sign-in codes and from the install-permission code
     * 10010.
     */
    private final static int REQ_CODE_CAPTURE = 10001; // 身份证信息
    private final static int CCC_CODE_CAPTURE = 10002; // 银行卡信息
    private final static int BIOMETRICS_CAPTURE = 10003; // 生物识别
    private final static int CMBBIND_CAPTURE = 10004; // 招商银行绑卡

    //安装apk
    public static final int APK_DOWNLOAD = 10086;
    /**
     * Written through setPushToken; getPushToken hands back "" instead of null or an empty string.
     */
    public String pushToken;

    /**
     * Kept in fields because installation can wait on an asynchronous permission prompt;
     * installApk and onRequestPermissionsResult read them later.
     */
    public String apkPath;
    public String apkNumber;

    /**
     * Set at the end of onCreate and replaced by each newly created activity; it is not cleared in
     * onDestroy, and it stays null until the first onCreate.
     */
    private static MainActivity instance;
    private static final String TAG = "hjtAccount";

    /**
     * Prefix applied to every link built by createAppLinking.
     */
    private static final String DOMAIN_URI_PREFIX = "https://links.example";

    static {

        // Runs once when the class is loaded, before any instance exists; the final true
        // overwrites any existing value, and a failure is only printed, so class loading still
        // succeeds.
        try {

            // 设置环境变量KMP_DUPLICATE_LIB_OK的值为TRUE

            Os.setenv("KMP_DUPLICATE_LIB_OK", "true", true);

        } catch (ErrnoException e) {

            e.printStackTrace();

        }

    }


    public static final int IS_LOG= 1;

    public static final int REQUEST_SIGN_IN_LOGIN = 1002;

    /**
     * Passed by signInCode to startActivityForResult and matched in onActivityResult to parse the
     * HMS sign-in result.
     */
    public static final int REQUEST_SIGN_IN_LOGIN_CODE = 1003;

    /**
     * Created in signInCode; cancelAuthorization dereferences it, so signInCode must have been
     * called first on this instance.
     */
    private AccountAuthService mAuthService;

    private AccountAuthParams mAuthParam;

    /**
     * Shared by share, shareImage and shareUMMin; onStart does nothing, while the other three
     * callbacks report the outcome with a short toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {

        @Override

        public void onStart(SHARE_MEDIA share_media) {

        }


        @Override

        public void onResult(SHARE_MEDIA share_media) {

            Toast.makeText(MainActivity.this, "分享成功啦", Toast.LENGTH_SHORT).show();

        }


        @Override

        public void onError(SHARE_MEDIA share_media, Throwable throwable) {

            Toast.makeText(MainActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();

        }


        @Override

        public void onCancel(SHARE_MEDIA share_media) {

            Toast.makeText(MainActivity.this, "分享取消啦", Toast.LENGTH_SHORT).show();

        }

    };


    /**
     * Plugins are added after the generated registrant, each inside its own try so that one
     * failure is logged without stopping the rest of the setup; the Pigeon host APIs are then
     * bound to the engine's binary messenger for Dart-to-native calls, and event APIs are created
     * for native-to-Dart calls.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        try {
            flutterEngine.getPlugins().add(new UmengCommonSdkPlugin());
        } catch (Exception e) {
            Log.e("error", "Error registering plugin UmengCommonSdkPlugin", e);
        }
        // Called even when adding the plugin above threw, so the static context is set in both
        // cases.
        UmengCommonSdkPlugin.setContext(this);
        try {
            flutterEngine.getPlugins().add(new FlutterLoganPlugin(this));
        } catch (Exception e) {
            Log.e("error", "Error registering plugin UmengCommonSdkPlugin", e);
        }
        // Both handlers receive this activity, so calls arriving from Dart can reach the public
        // methods below, such as share and checkIsAndroidO.
        HjtChannelApi api = new HjtChannelApi(this);
        HjtChannelAsyncApi asyncApi = new HjtChannelAsyncApi(this);
        HjtMessageApiSetup.setup(flutterEngine.getDartExecutor().getBinaryMessenger(), api);
        eventApi = new PigeonHjtMessage.PigeonHjtEventApi(flutterEngine.getDartExecutor().getBinaryMessenger());
        // Read after setup so that the reply object belongs to the API instance that was just
        // registered.
        baseReply = api.getReply();

        AsyncMessageApiSetup.setup(flutterEngine.getDartExecutor().getBinaryMessenger(), asyncApi);
        eventAsyncApi = new PigeonHjtMessageAsync.PigeonHjtEventApi(flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    /**
     * Replacing the stored intent makes later getIntent calls return the newest launch intent
     * instead of the one that first created the activity.
     */
    @Override

    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        setIntent(intent);
    }

    /**
     * Returns the most recently created activity, or null when onCreate has not run yet.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    // 获取文件分享的Uri
    public static Uri getUriFromFile(Context context, File file) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, "com.pengyang.retail.hjt_plus_flutter.fileprovider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }

        return fileUri;
    }

    @Override

    protected void onResume() {

        super.onResume();

        // Paired with onPause below so the analytics agent can measure the time the page is in the
        // foreground; each resume needs a matching pause.
        MobclickAgent.onResume(this);

    }


    @Override

    protected void onPause() {

        super.onPause();

        MobclickAgent.onPause(this);

    }

    /**
     * Expects at least three entries: [0] link URL, [1] title, [2] description; share also reads
     * [3]. Fewer entries throw IndexOutOfBoundsException. The type "pdf" selects the PDF
     * thumbnail, and any other type uses the launcher icon.
     */
    private void setData(String shareType, List<String> shareData) {
        Log.i("goLinkInviteurl", "" + shareData.get(0));
        Log.i("goLinkInvitetitle", "" + shareData.get(1));
        Log.i("goLinkInvitecontent", "" + shareData.get(2));
        UMWeb web = new UMWeb(shareData.get(0));
        web.setTitle(shareData.get(1));//标题
        UMImage image;
        if (shareType.equals("pdf")){
            image = new UMImage(MainActivity.this,R.mipmap.pdficon);
        }else {
            image = new UMImage(MainActivity.this,R.mipmap.ic_launcher);
        }
        web.setThumb(image);  //缩略图

        web.setDescription(shareData.get(2));//描述

        mShareContent = web;
    }

    /**
     * The bitmap is wrapped as is and encoded as PNG when shared; the result replaces
     * mShareContentImage.
     */
    private void setDataImage(Bitmap bitmap) {
        UMImage image = new UMImage(MainActivity.this, bitmap);
        image.compressFormat = Bitmap.CompressFormat.PNG;
        mShareContentImage = image;
    }

    /**
     * Expects six entries in this order: title, description, page path, mini-program user name, a
     * Base64 thumbnail decoded by HjtChannelApi.base64ToBitmap, and the web URL; a shorter list
     * throws IndexOutOfBoundsException.
     */
    private void setDateUMMin(List<String> shareData) {
        String shareTitle = shareData.get(0);
        String shareContent = shareData.get(1);
        String sharePath = shareData.get(2);
        String shareUid = shareData.get(3);
        Bitmap shareBitmap = HjtChannelApi.base64ToBitmap(shareData.get(4));
        String shareUMinUrl = shareData.get(5);
        Log.i("shareTitle", "" + shareTitle);
        Log.i("shareContent", "" + shareContent);
        Log.i("sharePath", "" + sharePath);
        Log.i("shareUid", "" + shareUid);
        Log.i("shareBitmap", "" + shareBitmap);
        Log.i("shareUMinUrl", "" + shareUMinUrl);
        UMImage umImage = new UMImage(this, shareBitmap);
        umImage.compressFormat = Bitmap.CompressFormat.PNG;
        // The URL passed here is the web page shown by clients that cannot open mini-program
        // cards.
        UMMin umMin = new UMMin(shareUMinUrl);
        // 兼容低版本的网页链接
        umMin.setThumb(umImage);
        // 小程序消息封面图片
        umMin.setTitle(shareTitle);
        // 小程序消息title
        umMin.setDescription(shareContent);
        // 小程序消息描述
        umMin.setPath(sharePath);
        //小程序页面路径
        umMin.setUserName(shareUid);
        // 小程序原始id，在微信平台查询
        mShareUMMin = umMin;
    }

    public void share(String shareType, List<String> shareData){
        MainActivity.this.setData(shareType,shareData);
        if (mShareContent!=null) {
            new ShareAction(MainActivity.this).setPlatform(shareData.get(3).equals("shareWeChat")?
                    SHARE_MEDIA.WEIXIN : SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(mShareContent)
                    .setCallback(umShareListener)
                    .share();
        }else {
            Toast.makeText(MainActivity.this, "分享失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Uses the same rule as share, but reads shareType directly: "shareWeChat" selects a chat, and
     * anything else selects Moments.
     */
    public void shareImage(String shareType, Bitmap bitmap){
        MainActivity.this.setDataImage(bitmap);
        if (mShareContentImage!=null) {
            new ShareAction(MainActivity.this).setPlatform(shareType.equals("shareWeChat")?
                    SHARE_MEDIA.WEIXIN : SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(mShareContentImage)
                    .setCallback(umShareListener)
                    .share();
        }else {
            Toast.makeText(MainActivity.this, "分享海报失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Mini-program cards are always sent to a WeChat chat; no Moments target is offered here.
     */
    public void shareUMMin(List<String> shareData){
        MainActivity.this.setDateUMMin(shareData);
        if (mShareUMMin!=null) {
            new ShareAction(MainActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                    .withMedia(mShareUMMin)
                    .setCallback(umShareListener)
                    .share();
        }else {
            Toast.makeText(MainActivity.this, "分享失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }

    }

    // android 8.0需要权限
    public void checkIsAndroidO(String apkPath,String apkNumber) {
        // Both values are stored before the empty check, so the fields always reflect the latest
        // request, even one that returns early.
        this.apkPath = apkPath;
        this.apkNumber = apkNumber;
        if (apkPath.length() <= 0){
            return ;
        }
        // From Android O, installing needs the per-app unknown-sources permission. If it is
        // already granted the APK installs at once; otherwise the request uses code 10010 and the
        // decision arrives in onRequestPermissionsResult. Below O, the install starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.getActivity().getPackageManager().canRequestPackageInstalls()) {
                installApk();
            } else {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 10010);
            }
        } else {
            installApk();
        }
    }

    //下载完成，安装apk
    public void installApk() {
        // Reads apkPath from the field, so checkIsAndroidO must have stored it; a missing file
        // returns silently and nothing is reported to Dart.
        File apkFile = new File(this.apkPath);
        if(!apkFile.exists()){
            return ;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The Uri choice follows the same version split as getUriFromFile; on N and later the read
        // grant lets the separate installer process open the content Uri.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(getUriFromFile(this.getActivity(), apkFile), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // NEW_TASK starts the installer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getActivity().startActivity(intent);
    }

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed to the share SDK first so it can finish its own flows; the
        // request-code switch for the app's screens runs afterwards.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Each branch fills this map, and sendMessageoFlutter adds the "methodname" key before it
        // is sent.
        Map map = new HashMap();
        // 通过intent传递识别参数
        switch (requestCode) {
            case REQ_CODE_CAPTURE: {
                // With no data, only a hint toast is shown and Dart receives nothing.
                if (data == null){
                    Toast.makeText(this, "若图片不能正常识别,您可以选择相册识别功能进行认证!", Toast.LENGTH_LONG).show();
                    return;
                }
                // A null ResultData also sends nothing; otherwise every null text field becomes ""
                // so Dart always receives strings.
                ResultData resultData = (ResultData)data.getSerializableExtra("EXTRA_KEY_RESULT");
                if (resultData != null) {
                    Log.e("IDCARDSUCCESS____",resultData.isFront()?"front":"back");
                    // Side code: "1" means front and "2" means back; the angle is turned into text
                    // by concatenation, so 90 is sent as "90".
                    map.put("isFront", resultData.isFront()?"1":"2");
                    map.put("Name", resultData.getName()!=null?resultData.getName():"");
                    map.put("Sex", resultData.getSex()!=null?resultData.getSex():"");
                    map.put("National", resultData.getNational()!=null?resultData.getNational():"");
                    map.put("Birthday", resultData.getBirthday()!=null?resultData.getBirthday():"");
                    map.put("Address", resultData.getAddress()!=null?resultData.getAddress():"");
                    map.put("IdCard", resultData.getId()!=null?resultData.getId():"");
                    map.put("OriImagePath", resultData.getOriImagePath()!=null?resultData.getOriImagePath():"");
                    map.put("Angel", resultData.getAngel()+"");
                    map.put("Validity", resultData.getValidity()!=null?resultData.getValidity():"");
                    sendMessageoFlutter(map,"goBackIdCardBean");
                }
            } break;
            case CCC_CODE_CAPTURE: {
                if (data == null){
                    return;
                }
                // The card number is sent under "bandNumber", with "" when it is null.
                CCREngine.ResultData resultDataBankCar = (CCREngine.ResultData)data.getSerializableExtra("EXTRA_KEY_RESULT");
                map.put("bandNumber", resultDataBankCar.getCardNumber()!=null?resultDataBankCar.getCardNumber():"");
                Log.e("BANKCARDSUCCESS____", String.valueOf(resultDataBankCar.getCardNumber() != null));
                sendMessageoFlutter(map,"goBackBankCarBean");
            } break;
            // "type" is copied into the map first, and some branches overwrite it. For example,
            // "cancel" is sent as type "userCancel" with methodname "biometricsOthers", while
            // "success" keeps its type and uses "biometricsSuccess". An unlisted type matches no
            // case, so nothing is sent.
            case BIOMETRICS_CAPTURE: {
                // 生物识别
                if (data == null) return;
                String type = data.getStringExtra("type");
                map.put("type", type);
                switch (type) {
                    case "success":
                        sendMessageoFlutter(map,"biometricsSuccess");
                        break;
                    case "cancel":
                        map.put("type", "userCancel");
                        map.put("errorMsg", "用户取消操作");
                        sendMessageoFlutter(map,"biometricsOthers");
                        break;
                    case "notEntered":
                        map.put("type", "jumpSetting");
                        map.put("errorMsg", "未检测到录入指纹或未开启锁屏密码");
                        sendMessageoFlutter(map,"biometricsOthers");
                        break;
                    case "error":
                        map.put("type", "error");
                        map.put("errorMsg", data.getStringExtra("errorMsg"));
                        sendMessageoFlutter(map,"biometricsOthers");
                        break;
                    case "notSupport":
                        map.put("type", "notSupport");
                        map.put("errorMsg", "此设备暂不支持指纹识别");
                        sendMessageoFlutter(map,"biometricsOthers");
                        break;
                    case "stop":
                        map.put("type", "stop");
                        map.put("errorMsg", "错误次数过多,请稍后重试");
                        sendMessageoFlutter(map,"biometricsOthers");
                        break;
                    case "clearCache":
                        map.put("type", "clearCache");
                        map.put("errorMsg", data.getStringExtra("errorMsg"));
                        sendMessageoFlutter(map,"biometricsOthers");
                        break;
                    case "success_pwd":
                        // The type "success_pwd" is kept, and the trade password extra is added
                        // before sending.
                        map.put("tradePwd", data.getStringExtra("tradePwd"));
                        sendMessageoFlutter(map,"biometricsSuccessTradePwd");
                        break;
                }

            } break;
            case CMBBIND_CAPTURE:
                if (data == null) return;
                // The bank's response text is forwarded unchanged under "onResp".
                String resp = data.getStringExtra("respmsg");
                map.put("onResp", resp);
                sendMessageoFlutter(map, "goCMBBindSuccess");
                break;
            case REQUEST_SIGN_IN_LOGIN_CODE: {
                Log.i(TAG, "onActivitResult of sigInInIntent, request code: 1003");
                // Success and failure both reach Dart as "hwAccountLogin", told apart by "result":
                // success carries the authorization code and union ID, and failure carries the
                // ApiException status code as text.
                Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
                if (authAccountTask.isSuccessful()) {
                    // The sign-in is successful, and the user's ID information and authorization code are obtained.
                    AuthAccount authAccount = authAccountTask.getResult();
                    String unionId = authAccount.getUnionId();
                    map.put("result", "success");
                    map.put("successCode", authAccount.getAuthorizationCode());
                    map.put("successUnionId", unionId);
                    Log.i("hwAccountLogin","Current HMSn------ authorization code received");
                    sendMessageoFlutter(map,"hwAccountLogin");
                } else {
                    // The sign-in failed; the status code is logged and sent to Flutter.
                    Log.i(TAG, "signIn get code failed: " + ((ApiException) authAccountTask.getException()).getStatusCode());
                    map.put("result", "failed");
                    map.put("errorCode", ((ApiException) authAccountTask.getException()).getStatusCode()+"");
                    sendMessageoFlutter(map,"hwAccountLogin");
                }
                break;
            }

            // The install is retried only when the returning screen reports RESULT_OK.
            case APK_DOWNLOAD:
                if (resultCode == RESULT_OK) {
                    installApk();
                }
                break;
            // Request codes not listed above are handled only by the share SDK call at the top.
            default: {

            }
        }
    }

    /**
     * Called only from onCreate, and only when the stored flag is set. It enables network access,
     * records the app start for push statistics, turns on analytics debug logging, and tags the
     * analytics user with ANDROID_ID. After that it initializes AGConnect if needed, then starts
     * the link listener and the AAID request, both of which depend on it.
     */
    private void HwSdkInit(){
        // 华为
        AccessNetworkManager.getInstance().setAccessNetwork(true);
        String androidId = Settings.Secure.getString(MainActivity.this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        PushAgent mPushAgent = PushAgent.getInstance(MainActivity.this);
        mPushAgent.onAppStart();//应用统计日活

        // 打开HMS Core SDK的调试日志开关。
        HiAnalyticsTools.enableLog();
        // 获取HiAnalyticsInstance实例。
        HiAnalyticsInstance instance = HiAnalytics.getInstance(MainActivity.this);
        // 参数设置示例。
        instance.setUserProfile("userKey", androidId);

        // The null check keeps an already initialized instance from being initialized a second
        // time.
        if (AGConnectInstance.getInstance() == null) {
            AGConnectInstance.initialize(getApplicationContext());
        }
        appLinkingClickBack();
        getAAID();
    }

    // 华为appLinking链接监听
    private void appLinkingClickBack(){
        // The callback is asynchronous; resolvedLinkData can be null when the app was not opened
        // through a link, so the deep link is checked before use.
        AGConnectAppLinking.getInstance().getAppLinking(MainActivity.this).addOnSuccessListener(resolvedLinkData -> {
            Uri deepLink = null;
            Log.e("Linking.LinkData", "--------");
            if (resolvedLinkData != null) {
                deepLink = resolvedLinkData.getDeepLink();
            }
            if (deepLink != null) {
                // Only the last path segment of the deep link is read, and it is only logged
                // ("null" for a link without a path).
                String path = deepLink.getLastPathSegment();
                Log.e("Linking.path", String.valueOf(path));
            }
        }).addOnFailureListener(e -> {
            Log.w("Linking.error", "getAppLinking:onFailure", e);
        });
    }


    /**
     * The given string becomes the deep link under DOMAIN_URI_PREFIX, with default Android link
     * info, a fixed social card and an app-info preview; the returned builder is meant for
     * getLongUrlHw.
     */
    public AppLinking.Builder createAppLinking(String shortenLongLink) {
        // Creating the AppLinkingInfo Builder
        AppLinking.Builder builder = new AppLinking.Builder()
                // UriPrefix
                .setUriPrefix(DOMAIN_URI_PREFIX)
                // set deeplink
                .setDeepLink(Uri.parse(shortenLongLink))
                // Set the AndroidLinkInfo.
                .setAndroidLinkInfo(new AppLinking.AndroidLinkInfo.Builder().build());
        // Set the social card info.
        builder.setSocialCardInfo(AppLinking.SocialCardInfo.newBuilder()
                .setTitle("示例应用")
                .setImageUrl("https://example.com/1.png")
                .setDescription("Description")
                .build());

        // Set the type of link previews on the landing page if the app has not been installed. The value options are AppInfo and FullDesc.
        builder.setPreviewType(AppLinking.LinkingPreviewType.AppInfo);
        return builder;
    }

    /**
     * Builds the link locally from the builder and returns its Uri as a string, logging it first.
     */
    public String getLongUrlHw(AppLinking.Builder builderLite) {
        Uri longUrlUri = builderLite.buildAppLinking().getUri();
        String longText = longUrlUri.toString();
        Log.i("getLongUrlHw", "getLongUrlHw success of longText: "+longText);
        return longText;
    }


    /**
     * The request is asynchronous, and the AAID is only logged on success; it is neither stored
     * nor sent to Dart.
     */
    public void getAAID() {
        // Create an instance for calling APIs of Push Kit.
        Task<AAIDResult> idResult = HmsInstanceId.getInstance(getApplicationContext()).getAAID();
        idResult.addOnSuccessListener(new OnSuccessListener<AAIDResult>() {
            @Override
            public void onSuccess(AAIDResult aaidResult) {
                String id = aaidResult.getId();
                Log.d("TAG", "getAAID successfully, aaid is " + id);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // When the AAID fails to be obtained, an exception is thrown. Check the exception.
                Log.d("TAG", "getAAID failed, catch exception: "+e);
            }
        });
    }

    /**
     * Reads the instance ID synchronously and logs it, then calls setForceFetch with the
     * "AppLaunch" event.
     */
    public void getTestAAiD(){
        String instanceId = AGCInstanceID.getInstance(this).getId();
        Log.d("TAG", "getTESTAAID successfully, aaid is " + instanceId);
        AGConnectAppMessaging.getInstance().setForceFetch("AppLaunch");
    }

    /**
     * deleteAAID is a blocking call, so it runs on a new background thread; both outcomes are only
     * logged.
     */
    public void deleteAAID() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Create an instance for calling APIs of Push Kit.
                    HmsInstanceId.getInstance(MainActivity.this.getApplicationContext()).deleteAAID();
                    Log.i("TAG", "deleteAAID successfully.");
                } catch (Exception e) {
                    // When the AAID fails to be deleted, an exception is thrown. Check the exception.
                    Log.i("TAG", "deleteAAID failed, catch exception : " + e);
                }
            }
        }.start();
    }

    /**
     * Mutates the caller's map by adding "methodname" before wrapping it in an HjtReply. For
     * example, {"type":"success"} with "biometricsSuccess" arrives as
     * {"type":"success","methodname":"biometricsSuccess"}. The Dart reply is ignored, and eventApi
     * must already exist.
     */
    public void sendMessageoFlutter(Map map, String methodname){
        map.put("methodname", methodname);
        PigeonHjtMessage.HjtReply messgaReq = new PigeonHjtMessage.HjtReply();
        messgaReq.setReplyMap(map);
        eventApi.receiveMessage(messgaReq, new PigeonHjtMessage.PigeonHjtEventApi.Reply() {

            @Override
            public void reply(Object o) {
            }

        });
    }

    /**
     * Returns "" when the token is null or empty, so callers never receive null.
     */
    public String getPushToken() {
        if (!TextUtils.isEmpty(pushToken)) {
            return pushToken;
        }
        return "";
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
    /**
     * Forwards push data through the same path as other results, under the methodname
     * "goBackBankCarBean"; the map gains a "methodname" entry.
     */
    public void setPushData(Map<String, String> data) {
        sendMessageoFlutter(data,"goBackBankCarBean");
    }

    @Override

    protected void onDestroy() {

        super.onDestroy();
    }
    /**
     * An empty code returns before anything is sent. The request goes out only when the client's
     * supported API level is at least the threshold; otherwise a toast is shown.
     */
    public void openWXKF(String kfcode) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        if (TextUtils.isEmpty(kfcode)) {
            return;
        }
        if (api.getWXAppSupportAPI() >= 671090490) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = "YOUR_WECOM_CORP_ID"; // 企业 ID
            req.url = kfcode; // 客服 URL
            api.sendReq(req);
        } else {
            ToastUtil.showToast(MainActivity.this,"微信未安装");
        }
    }
    /**
     * Opens the release build of the mini program at sharePath when WeChat is installed; otherwise
     * a toast is shown.
     */
    public void openUMMin(String sharePath) {
        //实例化自己申请的微信ID
        IWXAPI api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
        if (api.isWXAppInstalled()){      //判断微信有没有安装
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "YOUR_MINI_PROGRAM_ID";      //小程序原始id
            //拉起小程序页面的可带参路径，不填默认拉起小程序首页,对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
            req.path = sharePath;
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 可选打开 开发版，体验版和正式版
            api.sendReq(req);
        }else {
            ToastUtil.showToast(MainActivity.this,"微信未安装");
        }

    }


    @Override

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and an empty array counts as not granted. For
        // code 10010 (from checkIsAndroidO), a denial sends apkPath and apkNumber to Dart as
        // "systemRequestPermission"; a denial for APK_DOWNLOAD sends nothing.
        if (requestCode == APK_DOWNLOAD) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                installApk();
            }
        }else if (requestCode == 10010){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                installApk();
            }else {
                Map map = new HashMap();
                map.put("apkPath", apkPath);
                map.put("apkNumber", apkNumber);
                sendMessageoFlutter(map,"systemRequestPermission");
            }
        }
    }

    /**
     * Asks for the profile and an authorization code, keeps the service in mAuthService for
     * cancelAuthorization, and receives the result in onActivityResult under
     * REQUEST_SIGN_IN_LOGIN_CODE.
     */
    public void signInCode(){
        mAuthParam = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setProfile()
                .setAuthorizationCode()
                .createParams();

        mAuthService = AccountAuthManager.getService(this, mAuthParam);
        // Calling the custom control code logic
        Intent intent = mAuthService.getSignInIntent();
        startActivityForResult(intent, REQUEST_SIGN_IN_LOGIN_CODE);
    }

    public void cancelAuthorization() {
        // The cancellation is asynchronous, and both outcomes are only logged; on failure only the
        // exception's class name is logged.
        Task<Void> task = mAuthService.cancelAuthorization();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "cancelAuthorization success");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.i(TAG, "cancelAuthorization failure:" + e.getClass().getSimpleName());
            }
        });
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferencesConfig;
        // The flag defaults to false, so on a fresh install the SDK setup is skipped until
        // something stores true under "firstInitUmeng". When enabled, HwSdkInit runs before
        // super.onCreate.
        sharedPreferencesConfig = MainActivity.this.getSharedPreferences("hjtSharePreferences", MODE_PRIVATE);
        // 仅在标记已置位时初始化SDK
        boolean isFirst = sharedPreferencesConfig.getBoolean("firstInitUmeng", false);
        if (isFirst){
            HwSdkInit();
        }
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so getInstance returns null during the SDK setup above.
        instance = this;
    }
}
