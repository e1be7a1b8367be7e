/*
 * Singleton around a FingerPrintCore that runs a fingerprint check behind a FingerDialog shown in
 * a BiometricsActivity. checkFinger wires the dialog's cancel button and a result listener, shows
 * the dialog, resets the failure count, then starts authentication with data, userName and type.
 * Result callbacks stop authentication, dismiss the dialog and forward the outcome to the optional
 * FingerCheckListener. onFailed instead restarts authentication when a listener is present.
 * goToSystemSetting is a separate static utility that opens the system settings screen.
 */
package Class.Biometrics.DL.fingerlib.helper;

import Class.Biometrics.BiometricsActivity;
import Class.Biometrics.DL.fingerlib.core.coresdk23.FingerPrintCore;
import Class.Biometrics.DL.fingerlib.core.coresdk23.SimpleFingerPrintResultListener;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.bytedance.applog.tracker.Tracker;
import com.dl.fingerlib.dialog.FingerDialog;
import com.dl.fingerlib.helper.FingerCheckListener;

public class FingerPrintHelper {
	/**
	 * 跳转系统设置界面
	 */
	public static void goToSystemSetting(Context context) {
		// NEW_TASK lets a non-Activity context start the settings screen; a failure to start is
		// only logged.
		Intent intent = new Intent(ACTION_SETTING);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.i("goToSystemSetting", "跳转系统设置界面失败");
		}
	}

	private FingerPrintHelper(Context context) {
		initFingerprintCore(context);
	}

	private static FingerPrintHelper instance;
	private static final String ACTION_SETTING = Settings.ACTION_SETTINGS;
	/**
	 * Error code that, in onError, ends the check and reports stop(16) to the listener.
	 */
	private int mFailedClearCache = 16;
	private FingerPrintCore mFingerPrintCore;

	/**
	 * Double-checked lazy creation on the application context; later calls ignore their context
	 * argument.
	 */
	public static FingerPrintHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (FingerPrintHelper.class) {
				if (instance == null) {
					instance = new FingerPrintHelper(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private void initFingerprintCore(Context context) {
		mFingerPrintCore = new FingerPrintCore(context);
	}

	private void setResultListener(FingerPrintCore.IFingerprintResultListener listener) {
		if (listener != null) {
			mFingerPrintCore.setResultListener(listener);
		}
	}

	//开始指纹识别
	private void startFingerprintRecognition(String data, String userName, String type) {
		// When authentication is already running the call is skipped and only a log line is
		// written.
		if (!mFingerPrintCore.isAuthenticating()) {
			mFingerPrintCore.startAuthenticate(data, userName, type);
		} else {
			Log.i("指纹识别失败", "系统未开启指纹认证");
		}
	}

	//停止指纹识别
	private void stopFingerprintRecognition() {
		mFingerPrintCore.cancelAuthenticate();
	}

	/**
	 * Order: stop authentication, tell the listener about the cancel, then dismiss the dialog.
	 */
	private void onCancelButtonClick(FingerCheckListener checkListener, FingerDialog dialog, View v) {
		Tracker.onClick(v);
		stopFingerprintRecognition();
		if (checkListener != null) {
			checkListener.cancel();
		}
		dialog.dismiss();
	}

	public void checkFinger(Context context, String data, String userName, String type, FingerCheckListener checkListener) {
		FingerDialog dialog = new FingerDialog();
		dialog.setOnCancelListener(v -> onCancelButtonClick(checkListener, dialog, v));
		setResultListener(new SimpleFingerPrintResultListener(false) {
			boolean stopped;

			@Override
			public void onStart(boolean support) {
				super.onStart(support);
				Log.e("FingerPrintHelper==", "onStart");
				stopped = false;
			}

			@Override
			public void onFailed(int code, String errMsg) {
				super.onFailed(code, errMsg);
				Log.e("FingerPrintHelper==", "onFailed" + errMsg);
				// With no checkListener a failure ends everything; otherwise authentication is
				// restarted with the same arguments, so retries continue until success, error, stop or
				// cancel.
				if (checkListener == null) {
					stopFingerprintRecognition();
					dialog.dismiss();
					return;
				}
				startFingerprintRecognition(data, userName, type);
			}

			@Override
			public void onError(int code) {
				super.onError(code);
				// Code 7 shows a too-frequent message and reports errCancel("7", message); the
				// dialog is dismissed only when a listener exists, and authentication is not
				// stopped here.
				if (code == 7) {
					dialog.setContent("操作过于频繁,请稍后重试");
					if (checkListener != null) {
						checkListener.errCancel("" + code, "操作过于频繁,请稍后重试");
						dialog.dismiss();
					}
				}
				// Code 16 stops authentication, dismisses the dialog and reports stop(16); codes
				// other than 7 and 16 get no handling beyond super.
				if (code == mFailedClearCache) {
					stopFingerprintRecognition();
					dialog.dismiss();
					if (checkListener != null) {
						checkListener.stop(code);
					}
				}

			}

			@Override
			public void onStop(int errorCode) {
				super.onStop(errorCode);
				Log.e("FingerPrintHelper==", "onStop" + errorCode);
				// Only the first onStop after onStart stops, dismisses and notifies; later ones
				// return here.
				if (stopped) return;
				stopped = true;
				stopFingerprintRecognition();
				dialog.dismiss();
				if (checkListener != null) {
					checkListener.stop(errorCode);
				}
			}

			@Override
			public void onSuccess() {
				super.onSuccess();
				stopFingerprintRecognition();
				dialog.dismiss();
				if (checkListener != null) {
					checkListener.suc();
				}

			}

			@Override
			public void onSuccessPwd(String password) {
				stopFingerprintRecognition();
				dialog.dismiss();
				if (checkListener != null) {
					checkListener.suc(password);
				}

			}

		});
		// The context must be a BiometricsActivity, otherwise the cast throws ClassCastException;
		// the dialog is shown before authentication starts.
		dialog.show(((BiometricsActivity) context).getSupportFragmentManager(), "");
		// Reset before starting so getFailedTimes counts only this check's failures.
		resetFailedTimes();
		startFingerprintRecognition(data, userName, type);
	}

	/**
	 * 释放指纹资源
	 */
	public void destroy() {
		if (mFingerPrintCore != null) {
			mFingerPrintCore.onDestroy();
		}
	}

	/**
	 * 获取指纹识别失败的次数
	 *
	 * @return 失败次数
	 */
	public int getFailedTimes() {
		return mFingerPrintCore.getFailedTimes();
	}

	/**
	 * 用户的设置中是否有录入的指纹
	 */
	public boolean hasEnrolledFingerPrints() {
		// Enrolled fingerprints are queried only when the core reports support; otherwise false.
		if (isSupportFingerPrint()) {
			return mFingerPrintCore.isHasEnrolledFingerprints();
		} else {
			return false;
		}
	}

	/**
	 * 是否支持指纹认证
	 */
	public boolean isSupportFingerPrint() {
		return mFingerPrintCore.isSupport();
	}

	/**
	 * 重置失败次数
	 */
	public void resetFailedTimes() {
		mFingerPrintCore.resetFailedTimes();
	}


}
