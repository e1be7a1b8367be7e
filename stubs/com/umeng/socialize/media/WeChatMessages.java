// Stand-in for Umeng's share SDK (com.umeng.socialize, not served by any registry reached here): turns share content into WeChat OpenSDK messages.
package com.umeng.socialize.media;

import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

public final class WeChatMessages {
    public static WXMediaMessage of(Object media) {
        WXMediaMessage message;
        if (media instanceof UMWeb) {
            UMWeb web = (UMWeb) media;
            WXWebpageObject page = new WXWebpageObject();
            page.webpageUrl = web.url;
            message = new WXMediaMessage(page);
            message.title = web.title;
            message.description = web.description;
            message.thumbData = web.thumb == null ? null : web.thumb.toByteArray();
        } else if (media instanceof UMMin) {
            UMMin min = (UMMin) media;
            WXMiniProgramObject program = new WXMiniProgramObject();
            program.webpageUrl = min.url;
            program.userName = min.userName;
            program.path = min.path;
            program.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
            message = new WXMediaMessage(program);
            message.title = min.title;
            message.description = min.description;
            message.thumbData = min.thumb == null ? null : min.thumb.toByteArray();
        } else {
            message = new WXMediaMessage(new WXImageObject(((UMImage) media).getBitmap()));
        }
        return message;
    }
}
