/*
 * Stand-in for the Google Mobile Ads SDK's AdView, which is not served here. The ad service is
 * not rebuilt: this is an empty banner view that keeps its size and unit id and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Can be set repeatedly here; the SDK throws on a second call.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** No ad service is reached: the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
