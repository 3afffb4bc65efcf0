/*
 * Stand-in for the Google Mobile Ads SDK's AdSize (not served here): the banner size only.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Has no width or height here, unlike the SDK's 320×50 BANNER.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
