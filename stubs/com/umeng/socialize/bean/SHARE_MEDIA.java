// Stand-in for Umeng's share SDK (com.umeng.socialize, not served by any registry reached here): the share platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only the two WeChat platforms, unlike Umeng's enum, which has many more.
     */
    WEIXIN, WEIXIN_CIRCLE
}
