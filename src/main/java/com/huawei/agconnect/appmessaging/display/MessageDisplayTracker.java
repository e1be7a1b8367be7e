package com.huawei.agconnect.appmessaging.display;

/**
 * Display state of the current message: whether its display was reported and whether it is being shared.
 */
public interface MessageDisplayTracker {
    boolean isDisplayed();

    void markDisplayed();

    boolean isSharing();

    void setSharing(boolean sharing);

    /**
     * In DefaultDisplayTracker both start and clear reset the two flags.
     */
    void onMessageStart();

    void onMessageClear();
}
