// Stand-in for ShareSDK's OnekeyShare: show() completes the share on the set platform and tells the callback.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
    private String platform;
    private String title;
    private String titleUrl;
    private String text;
    private String url;
    private String site;
    private String siteUrl;
    private String imageUrl;
    private PlatformActionListener callback;

    public void disableSSOWhenAuthorize() {
    }

    public void addHiddenPlatform(String platform) {
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /**
     * Unlike ShareSDK, which opens a share panel and reports the outcome later, this only logs and
     * at once calls onComplete with action 0 and an empty map.
     */
    public void show(Context context) {
        Platform p = new Platform(platform != null ? platform : "Default");
        Log.i("ShareSDK", "share on " + p.getName() + ": " + title + " " + url + " (" + titleUrl + ", " + text
                + ", " + site + " " + siteUrl + ", " + imageUrl + ")");
        if (callback != null) {
            callback.onComplete(p, 0, new HashMap<String, Object>());
        }
    }
}
