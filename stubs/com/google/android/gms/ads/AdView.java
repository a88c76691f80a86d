/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Banner view of the main layout. The stand-in shows no ad content: a load succeeds at once and is
 * reported to the listener.
 */
public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads an ad for the request and tells the listener, if one is set, on the calling thread.
     */
    public void loadAd(AdRequest request) {
        // Calls onAdLoaded at once; the SDK loads asynchronously.
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
