package app.ads.load;

/**
 * Receives the result of AdLoader.load and AdLoadRunnable: the ads SDK calls onAdLoaded with the
 * loaded ad.
 */
public abstract class AdLoadCallback {

    /**
     * Called with the ad once it has loaded.
     *
     * @param ad the loaded ad
     */
    public abstract void onAdLoaded(Object ad);
}
