// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): analytics that keeps the user profile it is given.
package com.huawei.hms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiAnalyticsInstance {
    public final Map<String, String> userProfile = new ConcurrentHashMap<>();

    public void setUserProfile(String name, String value) {
        if (value == null) {
            userProfile.remove(name);
        } else {
            userProfile.put(name, value);
        }
        if (HiAnalyticsTools.logEnabled) {
            Log.i("HiAnalytics", "user profile " + name + "=" + value);
        }
    }
}
