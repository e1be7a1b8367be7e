// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the display module the host hands messages to.
package com.huawei.agconnect.appmessaging;

import com.huawei.agconnect.appmessaging.model.AppMessage;

public interface AGConnectAppMessagingDisplay {
    void displayMessage(AppMessage appMessage, AGConnectAppMessagingCallback callback);
}
