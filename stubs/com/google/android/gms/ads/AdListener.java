/*
 * Stand-in for the ad service's SDK, which is not rebuilt here (see PublisherAdView).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
