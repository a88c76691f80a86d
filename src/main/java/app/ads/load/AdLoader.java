package app.ads.load;

import android.content.Context;

import com.google.android.gms.internal.ads.Hn;
import com.google.android.gms.internal.ads.ig;
import com.google.android.gms.internal.ads.mf;

import adsapi.AdSpec;
import adsapi.RequestProvider;
import adsclient.FlagRegistry;
import adsclient.RequestData;
import adsclient.TokenHolder;
import adsutil.AdExecutors;

/**
 * Loads ads through the ads SDK and gives access to the token of its delegate.
 */
public class AdLoader {
    /**
     * Token source; getToken() forwards to it and nothing else in this class reads it.
     */
    private final TokenHolder delegate;

    public AdLoader(final TokenHolder delegate) {
        this.delegate = delegate;
    }

    /**
     * Loads an ad. The result is passed to the callback.
     *
     * @param context  context
     * @param request  ad request
     * @param provider provider of the request data, may be null
     * @param callback callback that receives the result
     */
    public static void load(final Context context, final AdSpec request, final RequestProvider provider, final AdLoadCallback callback) {
        // Public entry always passes a null ad unit id; the full path takes one explicitly.
        loadAd(context, request, provider, null, callback);
    }

    private static void loadAd(final Context context, final AdSpec request, final RequestProvider provider, final String adUnitId, final AdLoadCallback callback) {
        // Runs before the flag checks below, which read values that may depend on this call.
        mf.a(context);
        // Load on the background executor when the SDK flags enable it.
        if (((Boolean) ig.j.e()).booleanValue() && ((Boolean) FlagRegistry.getInstance().getValue(mf.ma)).booleanValue()) {
            // Both flags must be true; then the request data is built on the worker thread instead
            // of the caller's, and this method returns at once.
            AdExecutors.background.execute(new AdLoadRunnable(context, request, provider, adUnitId, callback));
            return;
        }

        // A null provider is allowed and yields null request data rather than an exception.
        final RequestData requestData = provider == null ? null : provider.toRequestData();

        new Hn(context, request, requestData, adUnitId).b(callback);
    }

    public String getToken() {
        return delegate.getToken();
    }
}
