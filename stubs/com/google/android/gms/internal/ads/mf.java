/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

/**
 * Start-up of the SDK and its flag ma.
 */
public final class mf {
    /**
     * Flag read through FlagRegistry; off unless it is set (see ig).
     */
    public static final ig ma = new ig();

    private mf() {
    }

    /**
     * Makes the SDK ready for the given context. The stand-in has nothing to prepare and leaves
     * the flags as they are.
     */
    public static void a(Context context) {
    }
}
