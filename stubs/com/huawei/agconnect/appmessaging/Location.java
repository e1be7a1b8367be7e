// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): where pictures and cards show.
package com.huawei.agconnect.appmessaging;

public enum Location {
    BOTTOM, CENTER
}
