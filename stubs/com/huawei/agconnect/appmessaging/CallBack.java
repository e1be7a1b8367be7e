// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): completion of a display step such as an image load.
package com.huawei.agconnect.appmessaging;

public interface CallBack {
    void onSuccess();

    void onError(Exception e);
}
