/*
 * Carries the parameters for asking the link service for a short link: a fixed endpoint, a long
 * URL, optional link info, an expiry and a suffix length. The constructor tags the base request
 * with its service name and version, and the caller sets the fields through plain setters.
 */
package com.huawei.agconnect.applinking.usage;

import com.huawei.agconnect.common.api.BaseRequest;
import com.huawei.agconnect.https.annotation.Field;
import com.huawei.agconnect.https.annotation.Url;

public class ShortLinkRequest extends BaseRequest {
    @Url
    public static final String URL = "http://localhost/agc/apigw/dlm/dlm-service/v2/usage/links";

    /**
     * A boxed Long, so it stays null when no expiry is set.
     */
    @Field("expireTime")
    private Long expireTime;

    @Field("linkInfo")
    private LinkInfo linkInfoData;

    @Field("longUrl")
    private String longUrl;

    @Field("suffixLength")
    private String suffixLength;

    public ShortLinkRequest() {
        setSdkServiceName("agconnect-applinking");
        setSdkVersion("1.7.3.300");
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public LinkInfo getLinkInfoData() {
        return linkInfoData;
    }

    public String getLongUrl() {
        return longUrl;
    }

    public String getSuffixLength() {
        return suffixLength;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public void setLinkInfoData(LinkInfo linkInfoData) {
        this.linkInfoData = linkInfoData;
    }

    public void setLongUrl(String longUrl) {
        this.longUrl = longUrl;
    }

    public void setSuffixLength(String suffixLength) {
        this.suffixLength = suffixLength;
    }
}
