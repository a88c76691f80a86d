/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.ads;

import java.util.List;

/**
 * Settings for all ad requests; the stand-in keeps none of them.
 */
public final class RequestConfiguration {

    private RequestConfiguration() {
    }

    public static final class Builder {

        public Builder() {
        }

        /**
         * Takes the devices that get test ads; the stand-in has no test ads.
         */
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            // Drops the ids; the SDK keeps them.
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
