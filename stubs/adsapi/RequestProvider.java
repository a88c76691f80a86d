/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package adsapi;

import adsclient.RequestData;

/**
 * Gives the request data of a load.
 */
public interface RequestProvider {
    RequestData toRequestData();
}
