/*
 * Base listener that logs each callback under a shared tag and leaves onSuccessPwd empty, so
 * subclasses override only the events they need.
 */
package Class.Biometrics.DL.fingerlib.core.coresdk23;

import android.util.Log;

public class SimpleFingerPrintResultListener implements FingerPrintCore.IFingerprintResultListener {

    private String TAG = "pyhjt_biometrics---";
    private boolean showTip = true;

    /**
     * With the no-argument constructor private, subclasses must call the protected constructor
     * that sets showTip.
     */
    private SimpleFingerPrintResultListener() {}

    protected SimpleFingerPrintResultListener(boolean showTip) {
        this.showTip = showTip;
    }

    @Override
    public void onStart(boolean isSuccess) {
        Log.i(TAG, "onStart(" + isSuccess + ")");
    }

    @Override
    public void onSuccess() {
        Log.i(TAG, "onSuccess");
    }

    @Override
    public void onSuccessPwd(String pwd) {
    }

    @Override
    public void onError(int errId) {
        Log.i(TAG, "onError(" + errId + ")");
    }

    @Override
    public void onStop(int errId) {
        Log.i(TAG, "onStop(" + errId + ")");
    }

    @Override
    public void onFailed(int times, String errMsg) {
        Log.i(TAG, "onFailed(" + times + "," + errMsg + ")");
    }
}
