/*
 * Holds the URI prefix and the deep link for a short link request; both are set once, in the
 * constructor.
 */
package com.huawei.agconnect.applinking.usage;

/**
 * 短链请求中的链接信息
 */
public class LinkInfo {
    private String deepLink;
    private String uriPrefix;

    public LinkInfo(String uriPrefix, String deepLink) {
        this.uriPrefix = uriPrefix;
        this.deepLink = deepLink;
    }
}
