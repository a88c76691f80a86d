/*
 * Runs one rewarded ad load as a Runnable by building a qp from the context and ad unit id and
 * passing it the provider's request data and the callback. An IllegalStateException is caught and
 * handed to Nn with the label "RewardedAd.load".
 */
package app.ads.reward;

import android.content.Context;

import com.google.android.gms.internal.ads.Nn;
import com.google.android.gms.internal.ads.qp;

import adsapi.RequestProvider;

public final class RewardedAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final RequestProvider provider;
    public final RewardCallback callback;

    public RewardedAdLoadTask(final Context context, final String adUnitId, final RequestProvider provider, final RewardCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // The provider must be non-null, because only IllegalStateException is caught below.
            new qp(context, adUnitId).d(provider.toRequestData(), callback);
        } catch (final IllegalStateException e) {
            Nn.c(context).b(e, "RewardedAd.load");
        }
    }
}
