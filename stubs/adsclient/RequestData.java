/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package adsclient;

/**
 * Data sent with an ad request.
 */
public class RequestData {
}
