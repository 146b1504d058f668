// Stand-in for the Google Mobile Ads banner size (part of the ad stand-in: it shows no ad).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
