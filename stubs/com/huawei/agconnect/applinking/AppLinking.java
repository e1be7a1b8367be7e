// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): an App Linking link. The long link is the URI prefix
// with the deep link and the social card fields as query parameters (deeplink, st, sd, si, and
// preview for the preview type); the short link comes from the link service, to which the tree's
// ShortLinkRequest is sent.
package com.huawei.agconnect.applinking;

import android.net.Uri;

import com.google.gson.JsonParser;
import com.huawei.agconnect.applinking.usage.LinkInfo;
import com.huawei.agconnect.applinking.usage.ShortLinkRequest;
import com.huawei.hmf.tasks.Task;

/**
 * Builder holds the link parts, and buildAppLinking needs deepLink set or it throws
 * NullPointerException. buildShortAppLinking builds the long link on the caller's thread, so that
 * failure is thrown there. It then posts the request on its own thread and completes the returned
 * Task with the reply's shortLink or the exception.
 */
public class AppLinking {
    private final Uri uri;

    AppLinking(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public enum LinkingPreviewType {
        AppInfo, SocialInfo
    }

    public static class AndroidLinkInfo {
        public static class Builder {
            public AndroidLinkInfo build() {
                return new AndroidLinkInfo();
            }
        }
    }

    public static class SocialCardInfo {
        String title;
        String imageUrl;
        String description;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final SocialCardInfo info = new SocialCardInfo();

            public Builder setTitle(String title) {
                info.title = title;
                return this;
            }

            public Builder setImageUrl(String imageUrl) {
                info.imageUrl = imageUrl;
                return this;
            }

            public Builder setDescription(String description) {
                info.description = description;
                return this;
            }

            public SocialCardInfo build() {
                return info;
            }
        }
    }

    public static class Builder {
        private String uriPrefix;
        private Uri deepLink;
        private SocialCardInfo socialCardInfo;
        private LinkingPreviewType previewType;
        private Uri longLink;

        public Builder setUriPrefix(String uriPrefix) {
            this.uriPrefix = uriPrefix;
            return this;
        }

        public Builder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        /**
         * The argument is dropped, so Android link info never reaches the long link or the
         * short-link request in this stub, unlike the AGConnect SDK, which uses it for the link.
         */
        public Builder setAndroidLinkInfo(AndroidLinkInfo androidLinkInfo) {
            return this;
        }

        public Builder setSocialCardInfo(SocialCardInfo socialCardInfo) {
            this.socialCardInfo = socialCardInfo;
            return this;
        }

        public Builder setPreviewType(LinkingPreviewType previewType) {
            this.previewType = previewType;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public AppLinking buildAppLinking() {
            Uri.Builder uri = Uri.parse(uriPrefix).buildUpon().appendQueryParameter("deeplink", deepLink.toString());
            if (socialCardInfo != null) {
                uri.appendQueryParameter("st", socialCardInfo.title).appendQueryParameter("sd", socialCardInfo.description)
                        .appendQueryParameter("si", socialCardInfo.imageUrl);
            }
            if (previewType != null) {
                uri.appendQueryParameter("preview", previewType.name());
            }
            return new AppLinking(uri.build());
        }

        public Task<ShortAppLinking> buildShortAppLinking() {
            final Task<ShortAppLinking> task = new Task<>();
            final String longUrl = (longLink != null ? longLink : buildAppLinking().getUri()).toString();
            new Thread(() -> {
                try {
                    ShortLinkRequest request = new ShortLinkRequest();
                    request.setLongUrl(longUrl);
                    if (uriPrefix != null && deepLink != null) {
                        request.setLinkInfoData(new LinkInfo(uriPrefix, deepLink.toString()));
                    }
                    String reply = request.send();
                    task.setResult(new ShortAppLinking(Uri.parse(JsonParser.parseString(reply).getAsJsonObject().get("shortLink").getAsString())));
                } catch (Exception e) {
                    task.setException(e);
                }
            }, "short-link").start();
            return task;
        }
    }
}
