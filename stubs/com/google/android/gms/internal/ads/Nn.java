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

    /** The last reported error and its label. */
    private Throwable error;
    private String label;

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
     * Records the error under the label: keeps it as the last one and logs it as an error under
     * the tag "Ads", e.g. label "RewardedAd.load".
     */
    public synchronized void b(Throwable error, String label) {
        this.error = error;
        this.label = label;
        Log.e(TAG, label, error);
    }
}
