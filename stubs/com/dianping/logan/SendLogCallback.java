// Stand-in for the Logan log library: the outcome of an upload.
package com.dianping.logan;

public interface SendLogCallback {
    void onLogSendCompleted(int statusCode, byte[] data);
}
