/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import adsapi.AdSpec;
import adsclient.RequestData;
import app.ads.load.AdLoadCallback;

/**
 * One ad load: the request, its data and the ad unit it is for.
 */
public final class Hn {
    private final AdSpec request;
    private final RequestData data;
    private final String adUnitId;

    /**
     * The context is not needed by the stand-in; data and adUnitId may be null.
     */
    public Hn(Context context, AdSpec request, RequestData data, String adUnitId) {
        this.request = request;
        this.data = data;
        this.adUnitId = adUnitId;
    }

    /**
     * Loads the ad and passes it to the callback on the calling thread. The stand-in serves no
     * content: the ad is a text made from what was asked for, e.g.
     * "ad(unit: null, request: adsapi.AdSpec@1b2c3d, data: adsclient.RequestData@4e5f6a)".
     */
    public void b(AdLoadCallback callback) {
        String ad = "ad(unit: " + adUnitId + ", request: " + request + ", data: " + data + ")";
        callback.onAdLoaded(ad);
    }
}
