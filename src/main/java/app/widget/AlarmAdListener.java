/*
 * Shows the AdView once an ad finishes loading, then posts a task to the handler to run after
 * delayMillis.
 */
package app.widget;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * Ad listener that makes the {@link AdView} visible once an ad has loaded.
 */
public class AlarmAdListener extends AdListener {

    /**
     * Log cat tag.
     */
    private static final String TAG = "AlarmAdListener";

    private AdView adView;
    private Handler handler;
    /**
     * The delay in milliseconds, passed straight to Handler.postDelayed.
     */
    private int delayMillis;

    public AlarmAdListener(AdView adView, Handler handler, int delayMillis) {
        super();
        this.adView = adView;
        this.handler = handler;
        this.delayMillis = delayMillis;
    }

    @Override
    public void onAdLoaded() {
        // The guard skips building the message unless verbose logging is enabled for the tag.
        if (Log.isLoggable(TAG, Log.VERBOSE))
            Log.v(TAG, "onAdLoaded()");
        // Visibility changes only on a successful load, so a failed load leaves the view as it
        // was.
        adView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, delayMillis);
    }
}
