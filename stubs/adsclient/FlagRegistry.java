/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package adsclient;

import com.google.android.gms.internal.ads.ig;

/**
 * Answers the values of the SDK's flags.
 */
public final class FlagRegistry {
    private static final FlagRegistry instance = new FlagRegistry();

    private FlagRegistry() {
    }

    public static FlagRegistry getInstance() {
        return instance;
    }

    /**
     * Returns the flag's current value (a Boolean, off unless it was set).
     */
    public Object getValue(ig flag) {
        return flag.e();
    }
}
