/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.ads;

/**
 * Global settings of the ads SDK.
 */
public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Takes the configuration for the requests that follow; the stand-in uses none of it.
     */
    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    }
}
