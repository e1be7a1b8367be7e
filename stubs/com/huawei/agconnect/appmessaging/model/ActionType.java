// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): what a message button does.
package com.huawei.agconnect.appmessaging.model;

public enum ActionType {
    REDIRECT, SHARE
}
