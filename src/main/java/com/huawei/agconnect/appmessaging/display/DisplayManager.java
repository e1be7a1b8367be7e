/*
 * Owns the single message window: addMessageView adds an inflater's root view to the activity's
 * window manager, removeMessageView takes it away, and getMessageContext tells which context holds
 * it. The current inflater is the only state. A message counts as showing only while its root view
 * is shown, so a view removed by other means frees the slot.
 */
package com.huawei.agconnect.appmessaging.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.huawei.agconnect.appmessaging.display.inflater.MessageInflater;
import com.huawei.agconnect.appmessaging.display.layout.HAMFrameLayout;
import com.huawei.agconnect.appmessaging.internal.util.ScreenUtils;
import com.huawei.agconnect.common.api.Logger;

public class DisplayManager {
    private static final String TAG = "DisplayManager";
    private static final DisplayManager mInstance = new DisplayManager();
    private MessageInflater currentInflater;

    public static DisplayManager getInstance() {
        return mInstance;
    }

    private DisplayManager() {
    }

    private WindowManager getWindowManager(Activity activity) {
        return (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    }

    private boolean isShowing() {
        return this.currentInflater != null && this.currentInflater.getRootView().isShown();
    }

    @SuppressLint({"ClickableViewAccessibility"})
    boolean addMessageView(MessageInflater messageInflater, Activity activity) {
        // Only one window at a time; a second add is refused while the first is visible.
        if (isShowing()) {
            Logger.i(TAG, "some messaging has been showing");
            return false;
        }
        this.currentInflater = messageInflater;
        WindowManager windowManager = getWindowManager(activity);
        HAMFrameLayout layout = (HAMFrameLayout) this.currentInflater.getRootView();
        WindowManager.LayoutParams layoutParams = createLayoutParams(this.currentInflater);
        // A finishing activity gets no window, and the add reports failure.
        if (activity.isFinishing()) {
            Logger.i(TAG, "the current activity is finishing, ignore show msg");
            return false;
        }
        if (windowManager != null) {
            // Failures here, such as a stale window token, are logged and reported as a failed
            // add.
            try {
                windowManager.addView(layout, layoutParams);
                Logger.i(TAG, "added message view");
            } catch (Exception e) {
                Logger.e(TAG, "BadTokenException when add view" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    private WindowManager.LayoutParams createLayoutParams(MessageInflater messageInflater) {
        MessageLayoutParams messageParams = messageInflater.getLayoutParams();
        // A translucent window, so it can be transparent around the message.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(messageParams.getWidth(), messageParams.getHeight(), messageParams.getWindowType(), messageParams.getWindowFlags(), PixelFormat.TRANSLUCENT);
        // At the top or bottom, y is the offset in pixels from that edge.
        if (messageParams.getGravity() == Gravity.TOP) {
            if (ScreenUtils.useSmallTopOffset()) {
                // The smaller top offset of 64 applies when ScreenUtils asks for it, otherwise
                // 128; centred messages keep y at 0.
                layoutParams.y = 64;
            } else {
                layoutParams.y = 128;
            }
        }
        if (messageParams.getGravity() == Gravity.BOTTOM) {
            layoutParams.y = 64;
        }
        // Dimming at 0.3 only takes effect if the window flags from MessageLayoutParams include
        // dim-behind.
        layoutParams.dimAmount = 0.3f;
        layoutParams.gravity = messageParams.getGravity();
        // Zero selects no window animation resource.
        layoutParams.windowAnimations = 0;
        return layoutParams;
    }

    /**
     * Returns true when a shown view was taken off, even if the removal threw. The inflater is
     * forgotten on every path, so a later add is not blocked.
     */
    boolean removeMessageView(Activity activity) {
        if (activity != null && isShowing() && getWindowManager(activity) != null && this.currentInflater != null) {
            try {
                getWindowManager(activity).removeViewImmediate(this.currentInflater.getRootView());
                Logger.i(TAG, "removed message view");
            } catch (Exception e) {
                Logger.i(TAG, "removed message view error");
            }
            this.currentInflater = null;
            return true;
        }
        this.currentInflater = null;
        return false;
    }

    /**
     * Null when nothing is showing; the destroy handler compares it with the destroyed activity.
     */
    public Context getMessageContext() {
        return isShowing() ? this.currentInflater.getRootView().getContext() : null;
    }
}
