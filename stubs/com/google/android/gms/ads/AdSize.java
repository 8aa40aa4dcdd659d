/*
 * Stand-in for the ad service's SDK, which is not rebuilt here (see PublisherAdView).
 */
package com.google.android.gms.ads;

public final class AdSize {

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
