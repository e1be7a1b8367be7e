// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): analytics logging switch.
package com.huawei.hms.analytics;

public class HiAnalyticsTools {
    static volatile boolean logEnabled;

    public static void enableLog() {
        logEnabled = true;
    }
}
