/*
 * Remembers which activity is in the foreground for subclasses: resume stores it, pause clears it,
 * and getCurrentActivity returns it or null.
 */
package com.huawei.agconnect.appmessaging.display;

import android.app.Activity;

import com.huawei.agconnect.appmessaging.internal.lifecycle.ActivityLifecycleListener;
import com.huawei.agconnect.common.api.Logger;

import java.lang.ref.WeakReference;

public abstract class ActivityTrackingHandler implements ActivityLifecycleListener {
    /**
     * Weak, so a remembered activity can still be garbage collected.
     */
    private WeakReference<Activity> activityRef;

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.d("RecordActivityLifeCycle", "onActivityDestroyed：" + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.d("RecordActivityLifeCycle", "onActivityPaused：" + activity.getLocalClassName());
        if (this.activityRef != null) {
            // The reference is cleared whichever activity pauses, so no activity is reported
            // between a pause and the next resume.
            this.activityRef.clear();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.d("RecordActivityLifeCycle", "onActivityResumed：" + activity.getLocalClassName());
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Null before the first resume, after a pause, or once the activity has been collected.
     */
    protected Activity getCurrentActivity() {
        if (this.activityRef != null) {
            return this.activityRef.get();
        }
        return null;
    }
}
