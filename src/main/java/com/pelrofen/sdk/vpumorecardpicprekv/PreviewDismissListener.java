/*
 * Handles a click that closes the preview popup. It records the click with the tracker, logs a
 * tag, asks the host to reset the preview start time and resume the preview callback, and then
 * dismisses the popup. holder.popupWindow must be set before any click, or the dismiss throws.
 */
package com.pelrofen.sdk.vpumorecardpicprekv;

import android.util.Log;
import android.view.View;

import com.bytedance.applog.tracker.Tracker;

public class PreviewDismissListener implements View.OnClickListener {

    public final PopupViews holder;
    public final PopupViews.PreviewHost target;

    public PreviewDismissListener(PopupViews holder, PopupViews.PreviewHost target) {
        this.holder = holder;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        Tracker.onClick(v);
        Log.e("setBackgroundAlpha","1f");
        target.resetAndResumePreview();
        holder.popupWindow.dismiss();
    }
}
