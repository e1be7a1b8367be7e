// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the activity lifecycle the host forwards to its display.
package com.huawei.agconnect.appmessaging.internal.lifecycle;

import android.app.Activity;

public interface ActivityLifecycleListener {
    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityDestroyed(Activity activity);
}
