/*
 * Wraps the API 23 FingerprintManager to run one fingerprint scan at a time and report its outcome
 * to a single registered listener. startAuthenticate builds a fresh AuthenticationCallback bound
 * to the request type, data and user name. It then asks the system to authenticate with a shared
 * CancellationSignal. On success the callback either encrypts and stores a password in shared
 * preferences under a per-user key, or reads it back and decrypts it. mState tracks whether a scan
 * is running or was cancelled, and cancelAuthenticate or onDestroy end a scan by cancelling the
 * signal.
 */
package Class.Biometrics.DL.fingerlib.core.coresdk23;

import Class.Biometrics.DL.fingerlib.utils.EncryUtils;
import Class.utils.SharedPreferencesUtil;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.samuel.biometriclibrary.util.ToastUtil;

/**
 * Android 6.0专用指纹识别核心业务类
 */
@TargetApi(23)
public class FingerPrintCore {

    private String TAG = "pyhjt_biometrics---" + FingerPrintCore.class.getSimpleName();

    /**
     * Values of mState: NONE once any callback arrives, CANCEL after cancelAuthenticate, and
     * AUTHENTICATING between the start of a scan and its first callback.
     */
    private static final int NONE = 0;
    private static final int CANCEL = 1;
    private static final int AUTHENTICATING = 2;

    private Context mContext;
    private boolean isSupport = false;
    private int mState = NONE;
    /**
     * Counts unmatched fingers reported through onAuthenticationFailed; it only grows until
     * resetFailedTimes sets it back to zero.
     */
    private int mFailedTimes = 0;
    /**
     * Error id passed to onError when a stored password is missing or decrypts to empty text.
     */
    private int mFailedClearCache = 16;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private FingerprintManager mFingerprintManager;
    /**
     * Set to null on cancel and recreated in prepareData, because a cancelled signal stays
     * cancelled and cannot stop a later scan.
     */
    private CancellationSignal mCancellationSignal;
    private FingerprintManager.AuthenticationCallback mAuthCallback;
    private CryptoObjectCreator mCryptoObjectCreator;
    private FingerPrintCore.IFingerprintResultListener mFpResultListener;

    /**
     * Outcomes reported by the core; every call goes through a notify method and is skipped when
     * no listener is set.
     */
    public interface IFingerprintResultListener {
        //开始验证
        void onStart(boolean isSuccess);
        //验证成功
        void onSuccess();
        //验证成功，并返回对应的用户密码
        void onSuccessPwd(String pwd);
        //授权错误，可重试
        void onError(int errId);
        //授权错误，直接关闭
        void onStop(int errId);
        //验证不通过，可重试
        void onFailed(int times, String errMsg);
    }

    @TargetApi(23)
    public FingerPrintCore(Context context) {
        mContext = context;
        mFingerprintManager = getFingerprintManager(context);
        // Support needs both the system service and detected hardware; the null check comes first,
        // so isHardwareDetected never runs on a null manager.
        isSupport = mFingerprintManager != null && isHardwareDetected();
        Log.i(TAG, "fingerprint isSupport: " + isSupport);
        initCryptoObject();
    }

    /**
     * Returns null instead of throwing when the fingerprint service cannot be obtained, so the
     * constructor marks the device unsupported.
     */
    @TargetApi(23)
    private static FingerprintManager getFingerprintManager(Context context) {
        FingerprintManager fpManager = null;
        try {
            fpManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (Throwable err) {
            fpManager = null;
        }
        return fpManager;
    }

    private void initCryptoObject() {
        try {
            // The creator's callback ignores the crypto object; if construction throws,
            // mCryptoObjectCreator stays null, which onDestroy checks before releasing it.
            mCryptoObjectCreator = new CryptoObjectCreator(crypto -> {});
        }catch (Throwable err) {
            Log.i(TAG, "create cryptoObject failed!");
        }
    }

    private boolean isHardwareDetected() {
        try {
            return mFingerprintManager.isHardwareDetected();
        }catch (Throwable err) {
            return false;
        }
    }

    private void notifyAuthenticateStarted(boolean isSuccess, String err) {
        if (isSuccess) {
            Log.i(TAG, "start authenticate...");
            if (mFpResultListener != null) {
                mFpResultListener.onStart(true);
            }
        }else {
            Log.i(TAG, "startListening, Exception" + err);
            if (mFpResultListener != null) {
                mFpResultListener.onStart(false);
            }
        }
    }

    private void notifyAuthenticationError(int errId, CharSequence err) {
        Log.i(TAG, "onAuthenticationError, errId:" + errId + ", err:" + err + ", retry after 30 seconds");

        if (mFpResultListener != null) {
            mFpResultListener.onError(errId);
        }
    }

    /**
     * msdId reaches the listener as its times argument; the failure callback always passes 0 and
     * an empty message.
     */
    private void notifyAuthenticationFailed(int msdId, String errString) {
        Log.i(TAG, "onAuthenticationFailed, msdId: " + msdId + " errString: " + errString);
        if (mFpResultListener != null) {
            mFpResultListener.onFailed(msdId, errString);
        }
    }

    private void notifyAuthenticationStop(int errId, CharSequence err) {
        Log.i(TAG, "onAuthenticationStop, errId:" + errId + ", err:" + err + ", retry after 30 seconds");

        if (mFpResultListener != null) {
            mFpResultListener.onStop(errId);
        }
    }

    private void notifyAuthenticationSucceeded() {
        Log.i(TAG, "onAuthenticationSucceeded");
        if (mFpResultListener != null) {
            mFpResultListener.onSuccess();
        }
    }

    private void notifyAuthenticationSucceeded(String pwd) {
        Log.i(TAG, "onAuthenticationSucceeded");
        if (mFpResultListener != null) {
            mFpResultListener.onSuccessPwd(pwd);
        }
    }

    private void onFailedRetry() {
        Log.i(TAG, "on failed retry time " + mFailedTimes);
        cancelAuthenticate();
    }

    /**
     * Must run before each authenticate call: it replaces the callback so that its closures
     * capture this request's type, data and user name.
     */
    private void prepareData(final String type, final String data, final String userName) {
        Log.e(TAG, "prepareDate userTradePwd----------" + type
                + "-----------------------------: " + "userid:" + userName);

        // An uncancelled signal is reused; after cancelAuthenticate it is null and a new one is
        // made.
        if (mCancellationSignal == null) {
            mCancellationSignal = new CancellationSignal();
        }

        if (mAuthCallback != null) {
            mAuthCallback = null;
        }

        mAuthCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errId, CharSequence err) {
                mState = NONE;
                boolean isStop = false;
                // Error text containing 过多 or 次数 is treated as final and routed to onStop;
                // anything else, including a null or empty message, goes to the retryable onError.
                if(!TextUtils.isEmpty(err)){
                    String errMsg = err.toString();
                    if(errMsg.contains("过多")||errMsg.contains("次数")){
                        isStop = true;
                    }
                }
                if(isStop){
                    notifyAuthenticationStop(errId, err);
                }else{
                    notifyAuthenticationError(errId, err);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                mFailedTimes ++;
                mState = NONE;
                notifyAuthenticationFailed(0, "");
            }

            @Override
            public void onAuthenticationHelp(int msdId, CharSequence helpString) {
                // Help messages are reported through onError, with the help code as errId.
                mState = NONE;
                notifyAuthenticationError(msdId, helpString.toString());
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                mState = NONE;
                // type selects the action: savePwd, getPwd, or anything else, which only shows a
                // toast and notifies no listener.
                if(type.equals("savePwd")){
                    //保存密码
                    String securityPasswordStr = EncryUtils.getInstance().encryptString(data, "hjt_trade_pwd_" + userName);
                    SharedPreferencesUtil.putString(mContext, "hjt_trade_pwd_" + userName, securityPasswordStr);
                    notifyAuthenticationSucceeded();
                }else if(type.equals("getPwd")){
                    //获取密码
                    String securityPasswordStr = SharedPreferencesUtil.getString(mContext, "hjt_trade_pwd_" + userName, "");
                    // A missing stored value and a decrypt that yields empty text both report
                    // mFailedClearCache through onError.
                    if(!TextUtils.isEmpty(securityPasswordStr)){
                        String tradePassword = EncryUtils.getInstance().decryptString(securityPasswordStr, "hjt_trade_pwd_" + userName);
                        if (TextUtils.isEmpty(tradePassword)) {
                            notifyAuthenticationError(mFailedClearCache, "获取安全区密钥失败,请稍后重试");
                        } else {
                            notifyAuthenticationSucceeded(tradePassword);
                        }
                    }else{
                        notifyAuthenticationError(mFailedClearCache, "获取安全区密钥失败,请稍后重试");
                    }
                }else{
                    ToastUtil.showToast(mContext, "生物识别状态异常,建议在设置中重启生物识别后重试！");
                }
            }
        };
    }

    /**
     * The state is set before the system call, so isAuthenticating stays true until a callback or
     * cancellation changes it.
     */
    private void startAuth(String type, String data, String userName) {
        prepareData(type, data, userName);
        mState = AUTHENTICATING;
        try {
            // Passes no crypto object, flags 0 and a null handler; if this throws, the same call
            // is tried once more, and onStart receives false only when both attempts throw.
            mFingerprintManager.authenticate(null, mCancellationSignal, 0, mAuthCallback, null);
            notifyAuthenticateStarted(true, "");
        }catch (Exception err) {
            try {
                mFingerprintManager.authenticate(null, mCancellationSignal, 0, mAuthCallback, null);
                notifyAuthenticateStarted(true, "");
            } catch (Exception err1) {
                notifyAuthenticateStarted(false, Log.getStackTraceString(err1));
            }
        }
    }

    public void cancelAuthenticate() {
        // Returns early when no scan was prepared or it is already cancelled, so repeated calls,
        // such as the one in onDestroy, change nothing.
        if (mCancellationSignal == null || mState == CANCEL) {
            return ;
        }
        Log.i(TAG, "cancelAuthenticate...");
        mState = CANCEL;
        mCancellationSignal.cancel();
        mCancellationSignal = null;
    }

    public int getFailedTimes() {
        return mFailedTimes;
    }

    public boolean isAuthenticating() {
        return mState == AUTHENTICATING;
    }

    public boolean isHasEnrolledFingerprints() {
        boolean has = false;
        // Any exception, including a null manager after onDestroy, yields false.
        try {
            has = mFingerprintManager.hasEnrolledFingerprints();
        } catch (Exception err) {
            has = false;
        }
        return has;
    }

    public boolean isSupport() {
        return isSupport;
    }


    public void onDestroy() {
        // Cancels first, while the signal is still set, because cancelAuthenticate returns early
        // once the signal is null.
        cancelAuthenticate();
        mHandler = null;
        mAuthCallback = null;
        mFpResultListener = null;
        mCancellationSignal = null;
        mFingerprintManager = null;
        if (mCryptoObjectCreator != null) {
            mCryptoObjectCreator.release();
            mCryptoObjectCreator = null;
        }
    }

    public void resetFailedTimes() {
        mFailedTimes = 0;
    }

    public void setResultListener(FingerPrintCore.IFingerprintResultListener listener) {
        mFpResultListener = listener;
    }

    /**
     * Arguments come in the order data, userName, type, unlike startAuth, which takes type first.
     */
    public void startAuthenticate(String data, String userName, String type) {
        startAuth(type, data, userName);
    }
}
