/*
 * Stand-in for the ad service's SDK, which is not rebuilt here (see PublisherAdView).
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
