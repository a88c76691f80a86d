package app.ads.reward;

/**
 * Receives the result of RewardedAdLoadTask: the ads SDK calls onAdLoaded with the loaded rewarded
 * ad. It is not called when the load reports an IllegalStateException.
 */
public abstract class RewardCallback {

    /**
     * Called with the rewarded ad once it has loaded.
     *
     * @param ad the loaded ad
     */
    public abstract void onAdLoaded(Object ad);
}
