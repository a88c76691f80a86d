/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Request for an ad, with the keywords that target it.
 */
public final class AdRequest {
    private final List<String> keywords;

    private AdRequest(List<String> keywords) {
        this.keywords = Collections.unmodifiableList(new ArrayList<String>(keywords));
    }

    /**
     * Shows the keywords in the order they were added, e.g. "AdRequest(keywords: [Sailing, Boat])".
     */
    @Override
    public String toString() {
        return "AdRequest(keywords: " + keywords + ")";
    }

    public static final class Builder {
        private final List<String> keywords = new ArrayList<String>();

        public Builder() {
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(keywords);
        }
    }
}
