/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

/**
 * Error reporting of the SDK.
 */
public final class Nn {
    private static final String TAG = "Ads";

    private static Nn instance;

    private Nn() {
    }

    /**
     * Returns the reporter; there is one for the process, whatever the context.
     */
    public static synchronized Nn c(Context context) {
        if (instance == null) {
            instance = new Nn();
        }

        return instance;
    }

    /**
     * Reports the error: logs it as an error under the tag "Ads" and the label, e.g.
     * "RewardedAd.load".
     */
    public synchronized void b(Throwable error, String label) {
        Log.e(TAG, label, error);
    }
}
