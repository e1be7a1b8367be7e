/*
 * Acts as the static entry point of the SDK and holds process-wide state that the action classes
 * also read, such as the context, logger and network interface. Its getters each read
 * configuration through a fresh IMSAction. initialization stores the app credentials, sets up the
 * SDK and its logger, adds a JSON log handler and starts re-sending backed-up logs. It then asks
 * MdidSdkHelper for an identifier supplier and runs the online registration once through
 * initOnLine. A failed registration reports IE1019 and registers a connectivity receiver that
 * retries on network changes until a success unregisters it.
 */
package cn.com.brivotia.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.mobile.android.log.JsonLogFormatter;
import cn.com.brivotia.mobile.android.log.JsonStreamHandler;
import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.security.Security;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.json.JSONObject;

@Keep
public class IMSSdk {
    /**
     * 用户业务逻辑调用的组件名
     */
    public static String APP_NAME = "MAuthServer";

    /**
     * 防止请求重复执行
     */
    private static boolean initOnLineTrigger = false;

    /**
     * Shared pool capped at ten threads, created when the class loads.
     */
    public static Executor executor = Executors.newFixedThreadPool(10);
    /**
     * Set by the NetworkInterface overload of initialization. setNetworkTimeout, the online
     * registration and log transfer all call through it.
     */
    public static NetworkInterface networkInterface;
    /**
     * 上下文环境
     */
    public static Context mContext;


    /**
     * initialization adds a handler to it right after imsAction.initLogger(), and
     * enableOutputNative skips it while it is null.
     */
    public static Logger mLogger;


    /**
     * 业务错误码
     */
    @Keep
    public static int errCode;

    /**
     * 错误详细信息
     */
    @Keep
    public static String errMessage;

    /**
     * 临时的设备标识码
     */
    private static String tempDeviceIdentifier;


    /**
     * Set only when OnSupport reports support. isMSASDKEnable then mirrors the supplier's own
     * isSupported; otherwise both keep their previous values.
     */
    public static IdSupplier msaSupplier;
    public static boolean isMSASDKEnable = false;


    /**
     * Both are overwritten at the start of every initialization call.
     */
    public static String appIDentifier;
    public static String appSecretKey;

    /**
     * 判断当前设备是否能使用客户端APP注册功能
     * <p>
     * 返回 true 时表示能使用客户端APP注册功能
     * 返回 false 时表示不能使用客户端APP注册功能
     *
     * @return boolean
     */
    public static boolean clientRegistEnable() {
        // Like the getters below, this builds a new IMSAction on IMSSdk.mContext for each call, so
        // no IMSAction instance is kept between calls.
        return new IMSAction(IMSSdk.mContext).isClientRegisterEnable();
    }


    /**
     * 获取用户设备ID
     *
     * @return 用户设备ID
     */
    public static String deviceIdentifier() {
        // An override set through setDeviceIdentifier wins. Without one, the id comes from
        // DeviceInfo on each call.
        if (TextUtils.isEmpty(tempDeviceIdentifier)) {
            return DeviceInfo.getDeviceId(mContext);
        }
        return tempDeviceIdentifier;
    }

    /**
     * 获取用户当前机型名称
     *
     * @return 用户设备名称
     */
    public static String deviceName() {
        return IMSAction.getBrandModel();
    }

    /**
     * 开启关闭SDK控制台日志
     *
     * @param on true表示开启控制台日志 false表示关闭控制台日志
     */
    public static void enableLog(boolean on) {
        enableOutputNative(on);
    }

    /**
     * 获取证书二维码有效时长
     *
     * @return 二维码有效时长(毫秒)
     */
    public static int getQRCodeExpireMillSeconds() {
        return new IMSAction(IMSSdk.mContext).getQrCodeExpireMillis();
    }

    /**
     * 获取是否优先展示有证书的二维码
     *
     * @return 二维码展示优先级
     */
    public static int getQRLoginPriority() {
        return new IMSAction(IMSSdk.mContext).getQrCertFirst();
    }

    /**
     * 获取印章图片尺寸
     *
     * @return 印章图片尺寸
     */
    public static int getSealerImageSize() {
        return new IMSAction(IMSSdk.mContext).getNetsealImageSize();
    }

    /**
     * 获取扫码认证码有效时长
     *
     * @return 扫码认证码有效时长(毫秒)
     */
    public static int getSignCodeExpireMillSeconds() {
        return new IMSAction(IMSSdk.mContext).getSignCodeExpireMillis();
    }

    /**
     * 判断是否强制更新APP
     *
     * @return 是否强制更新APP
     */
    public static boolean isAppForceUpdate() {
        return new IMSAction(IMSSdk.mContext).isAppForceUpdate();
    }

    /**
     * 判断证书是否可用
     *
     * @return 证书是否可用
     */
    public static boolean isCertAvailable() {
        return new IMSAction(IMSSdk.mContext).isDigitalCertAvailable();
    }

    /**
     * 判断是否支持合作模式
     *
     * @return 是否支持合作模式
     */
    public static boolean isCollaborative() {
        return new IMSAction(IMSSdk.mContext).isCollaborative();
    }

    /**
     * 判断是否支持合作模式
     *
     * @return 是否支持合作模式
     */
    public static boolean isInfosecCollaborative() {
        // Uses isCollaborativeMode, a different IMSAction check from the isCollaborative used
        // above.
        return new IMSAction(IMSSdk.mContext).isCollaborativeMode();
    }

    /**
     * 判断证书是否可以生成PDF
     *
     * @return 证书是否可以生成PDF
     */
    public static boolean isPDFAvailable() {
        return new IMSAction(IMSSdk.mContext).isPdfAvailable();
    }

    /**
     * 判断证书是否配对
     *
     * @return 证书是否配对
     */
    public static boolean isPairedCert() {
        return new IMSAction(IMSSdk.mContext).isPairedCert();

    }

    /**
     * 判断是否支持服务端生成PDF
     *
     * @return 是否支持服务端生成PDF
     */
    public static boolean isServerPDFMode() {
        return new IMSAction(IMSSdk.mContext).isPdfSignMode();
    }

    /**
     * 判断证书是否可进行数字签名
     *
     * @return 判断证书是否可进行数字签名
     */
    public static boolean isSignAvailable() {
        return new IMSAction(IMSSdk.mContext).isDigitalSignAvailable();
    }

    /**
     * 判断令牌是否可用
     *
     * @return 令牌是否可用
     */
    public static boolean isTokenAvailable() {
        return new IMSAction(IMSSdk.mContext).isOtpAvailable();
    }


    /**
     * 设置用户设备ID
     *
     * @param tempDeviceIdentifier 自定义的用户设备ID
     */
    public static void setDeviceIdentifier(String tempDeviceIdentifier) {
        // Empty input is ignored, so once an override is set this method cannot clear it back to
        // the DeviceInfo fallback.
        if (!TextUtils.isEmpty(tempDeviceIdentifier)) {
            IMSSdk.tempDeviceIdentifier = tempDeviceIdentifier;
        }
    }

    /**
     * 设置网络请求超时时长
     *
     * @param timeOut 超时时长
     */
    @Keep
    public static void setNetworkTimeout(int timeOut) {
        // Dereferences networkInterface, so it only works after initialization has stored one.
        networkInterface.setTimeout(timeOut);
    }



    public static final String IMSSDK_LOG_NAME = "IMSSDK_LOG";
    private static NetworkStateReceiver networkStateReceiver;

    /**
     * 设备初始化
     *
     * @param context        上下文环境
     * @param serverHost     服务器地址
     * @param serverCertPath 服务器证书路径
     */
    public static void initialization(@NonNull final Context context, @NonNull String serverHost, String serverCertPath, @NonNull String appIDentifier, @NonNull String appSecretKey, @NonNull final Result.ResultListener listener) {
        // An empty host is reported to the listener as IE1013 before any SDK state changes.
        if (TextUtils.isEmpty(serverHost)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        // Wraps the host and the optional certificate path in a VolleyNetwork and continues in the
        // NetworkInterface overload.
        initialization(context, new VolleyNetwork(context, serverHost, serverCertPath), appIDentifier, appSecretKey, listener);
    }

    /**
     * Cache-dir file name shared by the writer in transferLogRecord and the reader in
     * uploadRemainingLogs.
     */
    public static final String BACKUP_LOG_FILE_NAME = "IMSSDK_LOG_REMAINING.txt";

    @Keep
    public static boolean initializationNative(Context context) {
        // 算法核心：INFOSEC 算法提供者
        Security.addProvider(new InfosecProvider());
        // Success is judged by looking the provider up by name. A repeat call, where addProvider
        // declines the duplicate, therefore still returns true.
        return Security.getProvider(InfosecProvider.PROVIDER_NAME) != null;
    }

    @Keep
    public static void enableOutputNative(boolean output) {
        // The handler is created once and reused, so removeHandler below finds the same instance
        // that was added before.
        if (consoleHandler == null) {
            consoleHandler = new ConsoleHandler();
        }
        if (mLogger != null) {
            // Removing before adding keeps at most one console handler attached, however often
            // output is switched on.
            mLogger.removeHandler(consoleHandler);
            if (output) {
                mLogger.addHandler(consoleHandler);
            }
        }
    }

    private static ConsoleHandler consoleHandler;

    @Keep
    public static String getVersionNative() {
        // Returns "BC" followed by InfosecProvider.BC_VERSION; version() appends this after a
        // colon.
        return "BC" + InfosecProvider.BC_VERSION;
    }

    /**
     * The lock and the flag together make sure only the first caller starts registration, whether
     * that is the MSA callback or one of the direct calls in initialization. Later callers wait
     * for the lock and then find the flag set.
     */
    private static synchronized void initOnLine(@NonNull final Context context, final IMSAction imsAction, @NonNull final Result.ResultListener listener) {
        if (!initOnLineTrigger) {
            initializationOnLine(context, imsAction, listener);
            initOnLineTrigger = true;
        }
    }

    private static void initializationOnLine(@NonNull final Context context, final IMSAction imsAction, final Result.ResultListener listener) {
        // The request body is the device map from IMSAction.getDeviceInfo. With the default
        // APP_NAME it is posted to /MAuthServer/mobile/register.action.
        Map<String, String> params = imsAction.getDeviceInfo();
        String initPath = "/" + APP_NAME + "/mobile/register.action";
        networkInterface.httpPost(initPath, params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject jsonObject) {
                // The reply goes through the callback's decodeFilter, and saveInitConfig then
                // turns it into the listener's Result.
                jsonObject = super.decodeFilter(jsonObject);
                listener.handleResult(imsAction.saveInitConfig(jsonObject));
                // A success after earlier failures unregisters the retry receiver and clears both
                // fields, so a later failure can register one again.
                if (monitoringNetworkState && networkStateReceiver != null) {
                    context.unregisterReceiver(networkStateReceiver);
                    monitoringNetworkState = false;
                    networkStateReceiver = null;
                }
            }

            @Override
            public void onFailed(@NonNull String err) {
                // Every failure, first attempt or retry, hands IE1019 with the error text to the
                // listener passed in. For retries that is the receiver's listener, which does
                // nothing.
                Result result = new Result("IE1019", err);
                listener.handleResult(result);

                if (networkStateReceiver == null) {
                    networkStateReceiver = new NetworkStateReceiver();
                }
                if (!monitoringNetworkState) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    // The flag follows registerReceiver's return value, which is the matching
                    // sticky intent or null. A null leaves the flag false, so the next failure
                    // runs this registration again.
                    monitoringNetworkState = null != context.registerReceiver(networkStateReceiver, intentFilter);
                }
                mLogger.log(Level.SEVERE, "SDK初始化失败:" + err);


            }
        });
    }

    /**
     * Decides whether a success unregisters the receiver and whether a failure registers it.
     */
    private static boolean monitoringNetworkState = false;

    /**
     * Registered only after a failed online registration; it retries that registration when
     * connectivity changes.
     */
    private static final class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action delivered to this receiver is ignored.
            if (!TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, intent.getAction())) {
                return;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }

            // Retry outcomes reach no caller, because this listener does nothing with them.
            Result.ResultListener listener = new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {

                }
            };
            // API 23 and later check getActiveNetwork, and older releases check
            // getActiveNetworkInfo. With no active network the broadcast is ignored and the
            // receiver waits for the next one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network net = connectivityManager.getActiveNetwork();
                if (null == net) {
                    return;
                }
            } else {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (null == info) {
                    return;
                }
            }
            // Calls initializationOnLine directly and bypasses initOnLineTrigger, so each
            // broadcast with an active network posts registration again until a success
            // unregisters the receiver. It uses the static mContext and a new IMSAction, not the
            // ones from the first attempt.
            initializationOnLine(mContext, new IMSAction(mContext), listener);
        }
    }


    /**
     * 传输日志记录
     *
     * @param data 当前的日志记录
     */
    public static void transferLogRecord(final String data) {
        Map<String, String> logParams = new HashMap<String, String>();
        String uploadLogPath = "/" + APP_NAME + "/log/uploadLog.action";
        // Each call sends one record under the single form field data.
        logParams.put("data", data);
        networkInterface.httpPost(uploadLogPath, logParams, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject jsonObject) {
                // The reply is only decoded; nothing is read from it.
                jsonObject = super.decodeFilter(jsonObject);
            }

            @Override
            public void onFailed(@NonNull String err) {
                //如果网络请求失败则记录本地
                try {
                    // On failure the record is trimmed, appended and followed by CRLF. The backup
                    // file thus holds one record per line for uploadRemainingLogs to read back.
                    File file = new File(mContext.getCacheDir(), BACKUP_LOG_FILE_NAME);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileWriter fw = new FileWriter(file, true);
                    fw.write(data.trim());
                    fw.write("\r\n");
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void uploadRemainingLogs() {
        // Runs on its own thread, so the file reading stays off the caller's thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    BufferedReader br = null;
                    List<String> logs = new ArrayList<String>();
                    File file = new File(mContext.getCacheDir(), BACKUP_LOG_FILE_NAME);
                    // No backup file means no records are left to send.
                    if (!file.exists()) {
                        return;
                    }
                    br = new BufferedReader(new FileReader(file));
                    while (true) {
                        String line = br.readLine();
                        // Reads to the end of the file; blank lines hold no record.
                        if (line == null) {
                            break;
                        }
                        if (line.isEmpty()) {
                            continue;
                        }
                        logs.add(line);
                    }
                    br.close();
                    // The file is deleted before the records are re-sent. A record that fails
                    // again is appended by transferLogRecord to a newly created file, so it is
                    // kept for the next run.
                    file.delete();
                    for (String log : logs) {
                        transferLogRecord(log);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 获取SDK版本
     *
     * @return SDK版本号:算法版本号
     */
    public static String version() {
        String version = "3.0.7.0".concat(":").concat(getVersionNative());
        return version;
    }

    public static void initialization(@NonNull Context context, @NonNull NetworkInterface networkInterface, @NonNull String appIDentifier, @NonNull String appSecretKey,
                                      @NonNull final Result.ResultListener listener) {
        // The credentials are stored first; initSdk and initLogger then run before the logger is
        // used below.
        IMSSdk.appIDentifier = appIDentifier;
        IMSSdk.appSecretKey = appSecretKey;
        final IMSAction imsAction = new IMSAction(context);
        imsAction.initSdk();
        imsAction.initLogger();

        // Must be set before uploadRemainingLogs starts, since that thread posts through
        // transferLogRecord.
        IMSSdk.networkInterface = networkInterface;

        StreamHandler sh = new JsonStreamHandler();
        sh.setFormatter(new JsonLogFormatter());
        // Adds a JsonStreamHandler, formatted by JsonLogFormatter, to the shared logger.
        IMSSdk.mLogger.addHandler(sh);
        uploadRemainingLogs();

        final Context context1 = context;
        final Result.ResultListener listener1 = listener;
        // Clearing the trigger lets a repeated initialization run the online registration again.
        initOnLineTrigger = false;

        try {
            // The InitSdk callback runs initOnLine whether or not the supplier is supported, so
            // registration does not depend on MSA support.
            int code = MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean supported, IdSupplier idSupplier) {
                    if (supported) {
                        msaSupplier = idSupplier;
                        IMSSdk.isMSASDKEnable = msaSupplier.isSupported();
                    }

                    initOnLine(context1, imsAction, listener1);
                }
            });

            // 错误码在此范围内时不等待回调，直接在线初始化
            if (code >= 1008611 && code <= 1008616) {
                // If OnSupport also fires after a code in this range, such as 1008612,
                // initOnLineTrigger turns that second call into a no-op.
                initOnLine(context1, imsAction, listener1);
            }
        } catch (Exception ex) {
            // SDK 初始化异常 直接初始化在线数据
            mLogger.log(Level.SEVERE, "初始化MSA OAID SDK Failed", ex);
            ex.printStackTrace();

            // Any exception from InitSdk still leads to one registration attempt.
            initOnLine(context1, imsAction, listener1);
        }
    }

}
