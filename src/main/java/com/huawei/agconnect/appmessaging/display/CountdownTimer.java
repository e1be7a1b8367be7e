package com.huawei.agconnect.appmessaging.display;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once on the main thread after a delay, unless cancelled first.
 */
public class CountdownTimer {
    private final long delayMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public CountdownTimer(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void start(Runnable task) {
        // Cancelling first keeps at most one task pending, so a second start drops the first task.
        cancel();
        pending = task;
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Does nothing when no task is pending; a task that already ran is only forgotten.
     */
    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
