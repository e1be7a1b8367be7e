package com.huawei.agconnect.appmessaging.display;

import android.view.WindowManager;

/**
 * Size, gravity and window of a message. The window is an application panel over the activity that
 * lets touches outside it through, reports them (ACTION_OUTSIDE) and dims what is behind.
 */
public class MessageLayoutParams {
    private final int width;
    private final int height;
    private final int gravity;
    private final boolean landscape;

    public MessageLayoutParams(int width, int height, int gravity, boolean landscape) {
        this.width = width;
        this.height = height;
        this.gravity = gravity;
        this.landscape = landscape;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGravity() {
        return gravity;
    }

    public boolean isLandscape() {
        return landscape;
    }

    /**
     * A panel sits above the app window it is attached to and needs that window's token.
     */
    public int getWindowType() {
        return WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
    }

    /**
     * The window stays focusable, so it gets key events such as back. FLAG_LAYOUT_IN_SCREEN places
     * it within the whole screen, ignoring system bar insets.
     */
    public int getWindowFlags() {
        return WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    }
}
