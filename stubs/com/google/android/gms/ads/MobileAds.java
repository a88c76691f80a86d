/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.ads;

import ads.RequestConfiguration;

/**
 * Global settings of the ads SDK.
 */
public final class MobileAds {
    private static RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    /**
     * Keeps the configuration for the requests that follow; the stand-in reads nothing from it.
     */
    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        MobileAds.requestConfiguration = requestConfiguration;
    }
}
