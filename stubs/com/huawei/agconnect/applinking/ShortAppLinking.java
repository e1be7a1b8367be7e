// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): a short link made by the link service.
package com.huawei.agconnect.applinking;

import android.net.Uri;

public class ShortAppLinking {
    private final Uri shortUrl;

    ShortAppLinking(Uri shortUrl) {
        this.shortUrl = shortUrl;
    }

    public Uri getShortUrl() {
        return shortUrl;
    }
}
