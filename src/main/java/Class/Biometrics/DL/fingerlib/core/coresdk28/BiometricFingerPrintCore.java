/*
 * Runs fingerprint authentication through the API 28 BiometricPrompt and turns its callbacks into
 * calls on a result listener. The constructor checks hardware support through FingerprintManager
 * and prepares an encryption-bound crypto object. Each start lazily builds the prompt, a fresh
 * cancellation signal and a shared callback, sets the state to authenticating, and starts the
 * prompt. Each callback resets the state to none and forwards the outcome. Failed attempts are
 * counted across attempts, cancelling discards the signal so the next start makes a new one, and
 * onDestroy cancels and then drops every reference.
 */
package Class.Biometrics.DL.fingerlib.core.coresdk28;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.applog.tracker.Tracker;

import org.jetbrains.annotations.NotNull;

@TargetApi(28)
public class BiometricFingerPrintCore {

    /**
     * States held in mState. CANCEL is kept from a cancel until the next start sets AUTHENTICATING
     * again.
     */
    private static final int AUTHENTICATING = 2;
    private static final int CANCEL = 1;
    private static final int NONE = 0;

    private BiometricResultListener resultListener;
    private BiometricTextListener textListener;
    private BiometricCryptoObjectCreator cryptoObjectCreator;
    private BiometricPrompt biometricPrompt;
    private Context context;

    private int mState = NONE;

    private String TAG = "pyhjt_biometrics---Biometric";
    /**
     * Number of failed matches, incremented on each onAuthenticationFailed and passed to onFailed.
     * It is not cleared by success or cancel, only by resetFailedTimes.
     */
    private int mFailedTimes = 0;
    private boolean isSupport = false;

    /**
     * Runs the delayed retry on the main thread. onDestroy sets it to null, which makes
     * onFailedRetry stop posting.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private FingerprintManager fingerprintManager;

    private CancellationSignal cancellationSignal;
    private CancellationSignal.OnCancelListener onCancelListener;
    private BiometricPrompt.AuthenticationCallback authenticationCallback;

    /**
     * Hardware support is read once here, so isSupport does not change later. If the crypto object
     * cannot be built, startAuthenticate passes null to the prompt.
     */
    public BiometricFingerPrintCore(Context context) {
        this.context = context;
        this.fingerprintManager = getFingerprintManager(context);
        isSupport = isHardwareDetected();
        Log.i(TAG, "fingerprint isSupport: " + isSupport);
        initCryptoObject();
    }

    /**
     * Reads title, description and negative text from textListener, so setTextListener must be
     * called before the first start. The prompt is built only once, so later changes to the text
     * are not picked up.
     */
    private BiometricPrompt getBiometricPrompt(Context context) {
        return new BiometricPrompt.Builder(context)
                .setTitle(textListener.getTitle())
                .setDescription(textListener.getDescription())
                .setNegativeButton(textListener.getNegative(), context.getMainExecutor(), this::onNegativeClick)
                .build();
    }

    private static FingerprintManager getFingerprintManager(Context context) {
        try {
            return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Records the click, then lets the text listener handle the negative button. The prompt calls
     * this on the main executor.
     */
    private void onNegativeClick(DialogInterface dialog, int which) {
        Tracker.onClick(dialog, which);
        textListener.onNegativeClick();
    }

    private void initCryptoObject() {
        try {
            cryptoObjectCreator = new BiometricCryptoObjectCreator(cryptoObject -> {

            });
        } catch (Throwable ex) {
            Log.i(TAG, "create cryptoObject failed!");
        }
    }

    private boolean isHardwareDetected() {
        try {
            return fingerprintManager.isHardwareDetected();
        } catch (Throwable ignored) {
        }
        return false;
    }

    private void notifyCancel() {
        if (resultListener != null) {
            resultListener.onCancel();
        }
    }

    private void notifyAuthenticateStarted(boolean started, String stack) {
        if (started) {
            Log.i(TAG, "start authenticate...");
            if (resultListener != null) {
                resultListener.onStart(true);
            }
        } else {
            Log.i(TAG, "startListening, Exception" + stack);
            if (resultListener != null) {
                resultListener.onStart(false);
            }
        }
    }

    /**
     * Also used for help messages from the prompt, so onError can receive help ids as well as
     * error codes.
     */
    private void notifyAuthenticationError(int errCode, CharSequence errStr) {
        Log.i(TAG, "onAuthenticationError, errId:" + errCode + ", err:" + errStr + ", retry after 30 seconds");
        if (resultListener != null) {
            resultListener.onError(errCode);
        }
    }

    private void notifyAuthenticationFailed(int errId, String errStr) {
        Log.i(TAG, "onAuthenticationFailed, msdId: " + errId + " errString: " + errStr);
        if (resultListener != null) {
            resultListener.onFailed(errId, mFailedTimes);
        }
    }

    private void notifyAuthenticationStop(int errCode, CharSequence errStr) {
        Log.i(TAG, "onAuthenticationStop, errId:" + errCode + ", err:" + errStr + ", retry after 30 seconds");
        if (resultListener != null) {
            resultListener.onStop(errCode);
        }
    }

    private void notifyAuthenticationSucceeded() {
        Log.i(TAG, "onAuthenticationSucceeded");
        if (resultListener != null) {
            resultListener.onSuccess();
        }
    }

    /**
     * Cancels the current attempt and starts a new one 300 ms later. Removing the pending runnable
     * first keeps at most one retry queued.
     */
    private void onFailedRetry() {
        Log.i(TAG, "on failed retry time " + mFailedTimes);
        cancelAuthenticate();
        if (mHandler != null) {
            mHandler.removeCallbacks(mFailedRetryRunnable);
            mHandler.postDelayed(mFailedRetryRunnable, 300);
        }
    }

    /**
     * Retries only while a crypto object is available, so after release or a failed setup no retry
     * starts.
     */
    private Runnable mFailedRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if (cryptoObjectCreator != null && cryptoObjectCreator.getCryptoObject() != null) {
                startAuthenticate(cryptoObjectCreator.getCryptoObject());
            }
        }
    };

    /**
     * Each piece is created only when it is missing. The cancellation signal is null again after
     * each cancel, so every start after a cancel gets a fresh signal together with a new cancel
     * listener.
     */
    private void prepareData() {
        if (biometricPrompt == null) {
            biometricPrompt = getBiometricPrompt(context);
        }

        if (cancellationSignal == null) {
            cancellationSignal = new CancellationSignal();
            onCancelListener = () -> {
                notifyCancel();
            };
        }

        if (authenticationCallback == null) {
            authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, final CharSequence errString) {
                    mState = NONE;
                    // Both lockout codes always count as a stop. For example,
                    // BIOMETRIC_ERROR_LOCKOUT goes to onStop, while an unrelated code with no
                    // matching text goes to onError.
                    boolean stop = errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
                            || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT;
                    if (!TextUtils.isEmpty(errString)) {
                        final String pattern = errString.toString();
                        // A lockout, or an error whose text contains either substring, is reported
                        // as a stop rather than a plain error.
                        stop = stop || pattern.contains("过多") || pattern.contains("次数");
                    }
                    if (stop) {
                        notifyAuthenticationStop(errorCode, errString);
                    } else {
                        notifyAuthenticationError(errorCode, errString);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    mFailedTimes++;
                    mState = NONE;
                    notifyAuthenticationFailed(0, "");
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    // A help message also ends the authenticating state and is reported through
                    // onError with the help id.
                    mState = NONE;
                    notifyAuthenticationError(helpMsgId, helpString.toString());
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult successResult) {
                    mState = NONE;
                    notifyAuthenticationSucceeded();
                }
            };
        }
    }

    /**
     * Does nothing when no signal exists or a cancel is already recorded, so repeated calls are
     * harmless.
     */
    public void cancelAuthenticate() {
        if (cancellationSignal == null || mState == CANCEL) {
            return;
        }

        Log.i(TAG, "cancelAuthenticate...");
        mState = CANCEL;
        // The cancel listener is removed during this programmatic cancel so notifyCancel does not
        // fire. It is then restored, and the used signal is dropped because a cancelled signal
        // cannot start another authentication.
        cancellationSignal.setOnCancelListener(null);
        cancellationSignal.cancel();
        cancellationSignal.setOnCancelListener(onCancelListener);
        cancellationSignal = null;
    }

    public int getFailedTimes() {
        return mFailedTimes;
    }

    public boolean isAuthenticating() {
        return mState == AUTHENTICATING;
    }

    public boolean isHasEnrolledFingerprints() {
        try {
            return fingerprintManager.hasEnrolledFingerprints();
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean isSupport() {
        return isSupport;
    }

    /**
     * Cancels first, while the signal still exists. Clearing the listeners afterwards means no
     * later callback reaches the caller.
     */
    public void onDestroy() {
        cancelAuthenticate();
        mHandler = null;
        authenticationCallback = null;
        resultListener = null;
        cancellationSignal = null;
        fingerprintManager = null;
        biometricPrompt = null;
        if (cryptoObjectCreator != null) {
            cryptoObjectCreator.release();
            cryptoObjectCreator = null;
        }
    }

    public void resetFailedTimes() {
        this.mFailedTimes = 0;
    }

    public void setResultListener(BiometricResultListener result) {
        this.resultListener = result;
    }

    public void setTextListener(BiometricTextListener text) {
        textListener = text;
    }

    /**
     * Uses the crypto object prepared in the constructor, which may be null if setup failed.
     */
    public void startAuthenticate() {
        startAuthenticate(cryptoObjectCreator.getCryptoObject());
    }

    private void startAuthenticate(BiometricPrompt.CryptoObject cryptoObject) {
        prepareData();
        mState = AUTHENTICATING;
        try {
            // Callbacks run on the main executor. The cancel listener is attached only after
            // authenticate returns, so outside cancellation of this signal reports onCancel.
            biometricPrompt.authenticate(cryptoObject, cancellationSignal, context.getMainExecutor(), authenticationCallback);
            cancellationSignal.setOnCancelListener(onCancelListener);
            notifyAuthenticateStarted(true, "");
        } catch (Exception e) {
            // Any exception from starting is reported as onStart(false), together with its stack
            // trace in the log.
            notifyAuthenticateStarted(false, Log.getStackTraceString(e));
        }
    }

    public interface BiometricResultListener {
        void onCancel();

        void onError(int errId);

        void onFailed(int errId, int failTimes);

        void onStart(boolean result);

        void onStop(int errId);

        void onSuccess();
    }

    public interface BiometricTextListener {
        @NotNull
        String getDescription();

        @NotNull
        String getNegative();

        void onNegativeClick();

        @NotNull
        String getTitle();
    }
}
