package com.huawei.agconnect.appmessaging.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.huawei.agconnect.appmessaging.display.inflater.MessageInflater;
import com.huawei.agconnect.appmessaging.display.layout.HAMFrameLayout;
import com.huawei.agconnect.appmessaging.internal.util.ScreenUtils;
import com.huawei.agconnect.common.api.Logger;

/**
 * Singleton owning the single window-attached message view; currentInflater is the view currently
 * added, if any.
 */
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
        return (WindowManager) activity.getSystemService("window");
    }

    private boolean isShowing() {
        MessageInflater messageInflater = this.currentInflater;
        // A stored inflater whose root view is no longer shown counts as not showing, so a new
        // message can replace it.
        return messageInflater != null && messageInflater.getRootView().isShown();
    }

    @SuppressLint({"ClickableViewAccessibility"})
    boolean addMessageView(MessageInflater messageInflater, Activity activity) {
        if (isShowing()) {
            Logger.i(TAG, "some messaging has been showing");
            return false;
        }
        // Stored before the checks below, so it may point to a view that was never added when this
        // returns false.
        this.currentInflater = messageInflater;
        WindowManager windowManager = getWindowManager(activity);
        HAMFrameLayout layout = (HAMFrameLayout) this.currentInflater.getRootView();
        WindowManager.LayoutParams createLayoutParams = createLayoutParams(this.currentInflater);
        // Adding a window to a finishing activity would fail, so the message is skipped instead.
        if (activity.isFinishing()) {
            Logger.i(TAG, "the current activity is finishing, ignore show msg");
            return false;
        }
        // With no window manager, true is still returned even though no view was added.
        if (windowManager != null) {
            try {
                windowManager.addView(layout, createLayoutParams);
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
        // -3 is PixelFormat.TRANSLUCENT, so the window can be transparent around the message.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(messageParams.getWidth(), messageParams.getHeight(), messageParams.getWindowType(), messageParams.getWindowFlags(), -3);
        // 48 is Gravity.TOP and 80 is Gravity.BOTTOM; y is then the offset in pixels from that
        // edge.
        if (messageParams.getGravity() == 48) {
            if (ScreenUtils.useSmallTopOffset()) {
                layoutParams.y = 64;
            } else {
                layoutParams.y = 128;
            }
        }
        if (messageParams.getGravity() == 80) {
            layoutParams.y = 64;
        }
        layoutParams.dimAmount = 0.3f;
        layoutParams.gravity = messageParams.getGravity();
        layoutParams.windowAnimations = 0;
        return layoutParams;
    }

    boolean removeMessageView(Activity activity) {
        // Returns true only when a shown view was removed. The reference is cleared in every case,
        // even if removal throws.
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

    public Context getMessageContext() {
        return isShowing() ? this.currentInflater.getRootView().getContext() : null;
    }
}
