/*
 * Holds the arguments of one ad load so the load can run later on another thread. When run, it
 * converts the optional provider into request data and passes that, the other arguments and the
 * callback to a new Hn.
 */
package app.ads.load;

import android.content.Context;

import com.google.android.gms.internal.ads.Hn;

import adsapi.AdSpec;
import adsapi.RequestProvider;
import adsclient.RequestData;

public final class AdLoadRunnable implements Runnable {
    public final Context context;
    public final AdSpec request;
    public final RequestProvider provider;
    public final String adUnitId;
    public final AdLoadCallback callback;

    public AdLoadRunnable(final Context context, final AdSpec request, final RequestProvider provider, final String adUnitId, final AdLoadCallback callback) {
        this.context = context;
        this.request = request;
        this.provider = provider;
        this.adUnitId = adUnitId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // A null provider is allowed and gives null request data.
        final RequestData requestData = provider == null ? null : provider.toRequestData();
        new Hn(context, request, requestData, adUnitId).b(callback);
    }
}
