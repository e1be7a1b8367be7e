// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the kinds of in-app message.
package com.huawei.agconnect.appmessaging.model;

public enum MessageType {
    BANNER, CARD, PICTURE
}
