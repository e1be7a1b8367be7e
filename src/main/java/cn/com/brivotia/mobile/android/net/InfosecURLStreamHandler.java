/*
 * Routes each URL by protocol: https gets an InfosecHttpsURLConnection, and any other URL is
 * re-parsed from its external form and opened through the handler found for it.
 */
package cn.com.brivotia.mobile.android.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * https 走国密SSL连接（InfosecHttpsURLConnection），其余协议交给平台默认实现。
 */
public class InfosecURLStreamHandler extends URLStreamHandler {

    @Override
    public URLConnection openConnection(URL u) {
        if ("https".equalsIgnoreCase(u.getProtocol())) {
            return new InfosecHttpsURLConnection(u);
        }
        try {
            // openConnection here declares no IOException, so a failure opening another protocol
            // is rethrown unchecked.
            return new URL(u.toExternalForm()).openConnection();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
