/*
 * Keeps the display and sharing flags of the current message in two fields, and both starting a
 * message and clearing one reset the two flags to false.
 */
package com.huawei.agconnect.appmessaging.display.tracker;

import com.huawei.agconnect.appmessaging.display.MessageDisplayTracker;

public class DefaultDisplayTracker implements MessageDisplayTracker {
    private boolean displayed;
    private boolean sharing;

    @Override
    public boolean isDisplayed() {
        return displayed;
    }

    @Override
    public void markDisplayed() {
        displayed = true;
    }

    @Override
    public boolean isSharing() {
        return sharing;
    }

    @Override
    public void setSharing(boolean sharing) {
        this.sharing = sharing;
    }

    @Override
    public void onMessageStart() {
        // Starting a message clears the flags left from the previous one, so its display is
        // reported afresh.
        displayed = false;
        sharing = false;
    }

    @Override
    public void onMessageClear() {
        displayed = false;
        sharing = false;
    }
}
