// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): what the display reports of a message.
package com.huawei.agconnect.appmessaging;

import com.huawei.agconnect.appmessaging.model.Action;
import com.huawei.agconnect.appmessaging.model.AppMessage;

public interface AGConnectAppMessagingCallback {
    enum DismissType {
        CLICK, CLICK_OUTSIDE, AUTO, BACK_BUTTON, UNKNOWN_DISMISS_TYPE
    }

    void onMessageDisplay(AppMessage appMessage);

    void onMessageClick(AppMessage appMessage, Action action);

    void onMessageDismiss(AppMessage appMessage, DismissType dismissType);

    void onMessageError(AppMessage appMessage);
}
