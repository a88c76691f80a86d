/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package adsclient;

/**
 * Holds a token of the ads SDK.
 */
public interface TokenHolder {
    String getToken();
}
