// Stand-in for the Google Mobile Ads request (part of the ad stand-in: nothing is requested).
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
