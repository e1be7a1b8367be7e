/*
 * Builds a request that reports a link being opened. The constructor picks a first-open or a
 * repeat-open endpoint and tags the base request with its service name and SDK version. The caller
 * then fills the click id, the short or long URL and an optional first-open source through
 * setters, and isFirst later reads the chosen endpoint back.
 */
package com.huawei.agconnect.applinking.usage;

import com.huawei.agconnect.common.api.BaseRequest;
import com.huawei.agconnect.https.annotation.Field;
import com.huawei.agconnect.https.annotation.Header;
import com.huawei.agconnect.https.annotation.Url;

public class LinkUsageRequest extends BaseRequest {
    private static final String FIRST_OPEN_URL = "http://localhost/agc/apigw/dlm/dlm-service/v2/usage/first-open-link";
    private static final String REPEAT_OPEN_URL = "http://localhost/agc/apigw/dlm/dlm-service/v2/usage/repeat-open-link";

    @Url
    public String URL;

    @Field("clickId")
    private String clickId;

    @Header("firstOpenSource")
    private String firstOpenSource;

    @Field("shortOrLongUrl")
    private String shortOrLongUrl;

    public LinkUsageRequest(boolean isFirstOpen) {
        this.URL = isFirstOpen ? FIRST_OPEN_URL : REPEAT_OPEN_URL;
        setSdkServiceName("agconnect-applinking");
        setSdkVersion("1.7.3.300");
    }

    public String getClickId() {
        return this.clickId;
    }

    public String getShortOrLongUrl() {
        return this.shortOrLongUrl;
    }

    /**
     * The answer comes from the endpoint, not a stored flag, so assigning a different value to the
     * public URL field changes it.
     */
    public boolean isFirst() {
        return FIRST_OPEN_URL.equals(this.URL);
    }

    public void setClickId(String clickId) {
        this.clickId = clickId;
    }

    public void setFirstOpenSource(String firstOpenSource) {
        this.firstOpenSource = firstOpenSource;
    }

    public void setShortOrLongUrl(String shortOrLongUrl) {
        this.shortOrLongUrl = shortOrLongUrl;
    }
}
