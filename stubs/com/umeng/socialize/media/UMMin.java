// Stand-in for Umeng's share SDK (com.umeng.socialize, not served by any registry reached here): a WeChat mini program to share; the URL is the page shown
// where mini programs cannot open.
package com.umeng.socialize.media;

public class UMMin {
    final String url;
    String title;
    String description;
    String path;
    String userName;
    UMImage thumb;

    public UMMin(String url) {
        this.url = url;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
