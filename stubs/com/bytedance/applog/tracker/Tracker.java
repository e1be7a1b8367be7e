// Stand-in for ByteDance's AppLog auto-tracker (not served): the hooks its build plug-in inserts into
// click and touch handlers. Nothing is tracked here.
package com.bytedance.applog.tracker;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

public class Tracker {
    public static void onClick(View view) {
    }

    public static void onClick(DialogInterface dialog, int which) {
    }

    public static void dispatchTouchEvent(MotionEvent event) {
    }
}
