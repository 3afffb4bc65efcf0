package com.midevex.gifcamera;

/**
 * One promoted app read from a catalog: its name, store url and icon url.
 */
public class AppInfo {
    /**
     * Fields stay null until set. The tests show the name as a label and appUrl opened by the
     * install button.
     */
    private String appName, appUrl, imgUrl;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
