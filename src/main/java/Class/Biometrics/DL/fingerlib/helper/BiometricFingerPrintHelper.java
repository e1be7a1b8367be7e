/*
 * Wraps one BiometricFingerPrintCore in a lazily created, process-wide singleton and adapts the
 * caller's text and result callbacks to the core's own listener types. checkFinger installs a text
 * listener that forwards the strings and stops authentication on the negative button. It also
 * installs a result listener that stops authentication on each outcome before notifying the
 * optional FingerCheckListener, then resets the failure count and starts authentication. Each
 * checkFinger call sets new listeners on the same shared core, and the other public methods
 * delegate straight to it.
 */
package Class.Biometrics.DL.fingerlib.helper;

import Class.Biometrics.DL.fingerlib.core.coresdk28.BiometricFingerPrintCore;

import android.content.Context;

import com.dl.fingerlib.helper.FingerCheckListener;

import org.jetbrains.annotations.NotNull;

public class BiometricFingerPrintHelper {

	/**
	 * Private, so instances come only from getInstance; the core is built once, here.
	 */
	private BiometricFingerPrintHelper(Context context) {
		initFingerprintCore(context);
	}

	public interface BiometricSetTextListener {

		@NotNull String getDescription();

		@NotNull String getTitle();

		default String getNegative() {
			//		默认按钮取消
			return "取消";
		}

		void onNegativeClick();
	}

	private static BiometricFingerPrintHelper instance;
	private BiometricFingerPrintCore biometricFingerPrintCore;

	/**
	 * Double-checked lazy creation that keeps the application context rather than the caller's;
	 * later calls ignore their context argument and return the first instance.
	 */
	public static BiometricFingerPrintHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (BiometricFingerPrintHelper.class) {
				if (instance == null) {
					instance = new BiometricFingerPrintHelper(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private void initFingerprintCore(Context context) {
		biometricFingerPrintCore = new BiometricFingerPrintCore(context);
	}

	/**
	 * A null listener is ignored, leaving whatever listener the core already holds.
	 */
	private void setBiometricResultListener(BiometricFingerPrintCore.BiometricResultListener listener) {
		if (listener != null) {
			biometricFingerPrintCore.setResultListener(listener);
		}
	}

	private void setBiometricTextListener(@NotNull BiometricFingerPrintCore.BiometricTextListener textListener) {
		biometricFingerPrintCore.setTextListener(textListener);

	}

	//开始指纹识别
	private void startFingerprintRecognition() {
		// Guard so that calling checkFinger while a check is running does not start a second
		// authentication.
		if (!biometricFingerPrintCore.isAuthenticating()) {
			biometricFingerPrintCore.startAuthenticate();
		}
	}

	//停止指纹识别
	private void stopFingerprintRecognition() {
		biometricFingerPrintCore.cancelAuthenticate();
	}

	public void checkFinger(@NotNull BiometricSetTextListener biometricSetTextListener, FingerCheckListener checkListener) {
		//		文本相关信息
		setBiometricTextListener(new BiometricFingerPrintCore.BiometricTextListener() {
			@Override
			public @NotNull String getTitle() {
				return biometricSetTextListener.getTitle();
			}

			@Override
			public @NotNull String getDescription() {
				return biometricSetTextListener.getDescription();
			}

			@Override
			public @NotNull String getNegative() {
				return biometricSetTextListener.getNegative();
			}

			@Override
			public void onNegativeClick() {
//				点击事件回调
				stopFingerprintRecognition();
				// Authentication is stopped before the caller's handler runs, so the handler sees
				// an idle core.
				biometricSetTextListener.onNegativeClick();
			}
		});
//		指纹相关信息
		setBiometricResultListener(new BiometricFingerPrintCore.BiometricResultListener() {

			// Reset in onStart and set by the first onStop, so repeated onStop callbacks reach
			// checkListener.stop at most once per start.
			boolean stopped;

			@Override
			public void onStart(boolean isSupport) {
				stopped = false;
			}

			@Override
			public void onFailed(int code, int errCount) {
				// Both failure and error report err(null); the code and errCount are not passed
				// on.
				stopFingerprintRecognition();
				if (checkListener == null) return;
				checkListener.err(null);
			}

			@Override
			public void onError(int code) {
				stopFingerprintRecognition();
				if (checkListener != null) {
					checkListener.err(null);
				}
			}

			@Override
			public void onStop(int code) {
				if (stopped) return;
				stopped = true;
				stopFingerprintRecognition();
				if (checkListener != null) {
					checkListener.stop(code);
				}
			}

			@Override
			public void onSuccess() {
				stopFingerprintRecognition();
				if (checkListener != null) {
					checkListener.suc();
				}

			}

			@Override
			public void onCancel() {
				stopFingerprintRecognition();
				if (checkListener == null) return;
				checkListener.cancel();
			}
		});
		// Reset before starting so getFailedTimes counts only failures of this check.
		resetFailedTimes();
		startFingerprintRecognition();
	}

	public void destroy() {
		if (biometricFingerPrintCore != null) {
			// The singleton instance is not cleared, so getInstance keeps returning this helper
			// afterwards.
			biometricFingerPrintCore.onDestroy();
		}
	}

	/**
	 * 获取指纹识别失败的次数
	 *
	 * @return 失败次数
	 */
	public int getFailedTimes() {
		return biometricFingerPrintCore.getFailedTimes();
	}

	/**
	 * 用户的设置中是否有录入的指纹
	 */
	public boolean hasEnrolledFingerPrints() {
		// Enrolled fingerprints are queried only when the core reports support; otherwise the
		// answer is false.
		if (isSupportFingerPrint()) {
			return biometricFingerPrintCore.isHasEnrolledFingerprints();
		} else {
			return false;
		}
	}

	/**
	 * 是否支持指纹认证
	 */
	public boolean isSupportFingerPrint() {
		return biometricFingerPrintCore.isSupport();
	}

	/**
	 * 重置失败次数
	 */
	public void resetFailedTimes() {
		biometricFingerPrintCore.resetFailedTimes();
	}

}
