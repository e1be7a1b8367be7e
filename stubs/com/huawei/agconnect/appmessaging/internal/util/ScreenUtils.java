// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): screen measurements.
package com.huawei.agconnect.appmessaging.internal.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtils {
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }

    /** Small screens (under 640dp high) put top messages closer to the edge. */
    public static boolean useSmallTopOffset() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels / metrics.density < 640;
    }
}
