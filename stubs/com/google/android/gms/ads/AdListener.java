/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.ads;

/**
 * Receives the events of an AdView; subclasses override the events they need.
 */
public abstract class AdListener {

    public AdListener() {
    }

    /**
     * Called when an ad has loaded.
     */
    public void onAdLoaded() {
    }
}
