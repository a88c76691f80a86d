/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import adsclient.RequestData;
import app.ads.reward.RewardCallback;

/**
 * Loader of rewarded ads for one ad unit.
 */
public final class qp {
    private final String adUnitId;

    /**
     * The context is not needed by the stand-in.
     */
    public qp(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Loads a rewarded ad with the request data and passes it to the callback on the calling
     * thread. The stand-in serves no content: the ad is a text made from what was asked for, e.g.
     * "rewarded ad(unit: unit-1, data: adsclient.RequestData@4e5f6a)".
     */
    public void d(RequestData data, RewardCallback callback) {
        String ad = "rewarded ad(unit: " + adUnitId + ", data: " + data + ")";
        callback.onAdLoaded(ad);
    }
}
