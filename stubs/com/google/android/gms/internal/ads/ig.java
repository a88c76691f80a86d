/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.internal.ads;

/**
 * A flag of the SDK: j is the one AdLoader reads directly, mf.ma the one it reads through the
 * FlagRegistry. Each keeps its value here, Boolean.FALSE until it is set; the stand-in has no
 * setter, so a test turns a flag on by setting its private field value.
 */
public final class ig {
    public static final ig j = new ig();

    private volatile Object value = Boolean.FALSE;

    ig() {
    }

    /**
     * Returns the flag's value.
     */
    public Object e() {
        return value;
    }
}
