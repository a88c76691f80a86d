/*
 * Extends the main activity with banner ad loading. onCreate finds the ad view and either removes
 * it from the screen for the full edition or attaches an AlarmAdListener to it. Each overridden
 * user-action callback first runs the parent behaviour and then asks requestAd for a fresh ad;
 * onChanged does so only when an SMS number is set. requestAd sets the test-device configuration,
 * builds a keyword request and stores the load time in lastAdRequestTime, so repeated actions
 * within two minutes load nothing.
 */
package net.cydevex.android.anchorwatch;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewManager;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

import app.widget.AlarmAdListener;

/**
 * Adds ad loading on top of MainActivity; every user action overridden here ends by calling
 * requestAd, which applies the edition, maximized and two-minute throttle checks itself.
 */
public class MainAdActivity extends MainActivity {

    private static final String TAG = "MainAdActivity";

    /**
     * These ids are registered through RequestConfiguration in requestAd, so those devices receive
     * test ads.
     */
    private static final String[] testDeviceIds = new String[]{ "B3EEABB8EE11C2BE770B684D95219ECB", "51EB935E0458E3B020949C587577B629", "2C5CD7F11B8D1E7DE9E844AFDC5A229E" };
    /**
     * Each keyword is added to the ad request in requestAd; the list pairs English and German
     * terms.
     */
    private static final String[] adKeywords = new String[]{ "Sailing", "Segeln", "Boat", "Boot", "Anchor", "Ankern", "Seamanship", "Seemannschaft", "Yacht", "Charter", "Yachtcharter" };
    /**
     * Created in onCreate and passed to the ad listener; null before onCreate runs.
     */
    private Handler handler;
    private AdView adView;
    /**
     * Wall-clock milliseconds of the last load; it starts at 0, so the first eligible requestAd
     * call always passes the throttle.
     */
    private long lastAdRequestTime;

    @Override
	public void onDropConfirmed(DialogFragment dialog) {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "onDropDialogPositiveClick(dialog: " + dialog + ")");
		// The parent runs first, so the dialog's effect is applied before any ad load.
		super.onDropConfirmed(dialog);
        requestAd();
	}

	@Override
	public void advancedDriftRadius() {
		if(Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG, "advancedDriftRadius()");
		super.advancedDriftRadius();
        requestAd();
	}

	@Override
	public void enableAlarm(final AlarmDialogFragment dialog) {
		if(Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG, "enableAlarm(dialog: " + dialog + ")");
		super.enableAlarm(dialog);
        requestAd();
	}

	@Override
	public void onDropCancelled(DialogFragment dialog) {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "onDropDialogNegativeClick(dialog: " + dialog + ")");
		super.onDropCancelled(dialog);
        requestAd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

        // Created on the thread running onCreate and passed to AlarmAdListener together with the
        // value 60000.
        handler = new Handler();

        adView = findViewById(R.id.adView);
        if(adView != null) {
            // The full edition removes the ad view from its parent but keeps the adView field, so
            // requestAd must keep checking isFullEdition before loading.
            if(isFullEdition()) {
                ((ViewManager) adView.getParent()).removeView(adView);
            } else {
                AlarmAdListener adListener = new AlarmAdListener(adView, handler, 60000);
                adView.setAdListener(adListener);
            }
        }

        // First request at startup; in the full edition or when maximized, requestAd returns
        // without loading.
        requestAd();
	}

    private void requestAd() {
		if(Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG, "requestAd()");
        // adView is null when the layout has no ad view. In that case, and in the full or
        // maximized state, lastAdRequestTime is not updated, so the next eligible call loads at
        // once.
        if(isFullEdition() || isMaximized() || adView == null)
            return;
        // at most one ad request every two minutes
        if(System.currentTimeMillis() < lastAdRequestTime + 2 * 60 * 1000)
            return;
        // Reached only past the throttle: a last load at 1,000,000 ms blocks every call until
        // 1,120,000 ms.
        AdRequest.Builder builder = new AdRequest.Builder();

        List<String> testDevices = new ArrayList<>();
        testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");

        for(int i = 0; i < testDeviceIds.length; i++)
            testDevices.add(testDeviceIds[i]);
        for(int i = 0; i < adKeywords.length; ++i)
            builder.addKeyword(adKeywords[i]);

        // The configuration is set globally through MobileAds before the loads below, so it
        // applies to them.
        RequestConfiguration conf = new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build();

        MobileAds.setRequestConfiguration(conf);

        adView.loadAd(new AdRequest.Builder().build());

        AdRequest request = builder.build();
        if(Log.isLoggable(TAG, Log.VERBOSE))
            Log.v(TAG, "requestAd() loadAd request: " + request);
        adView.loadAd(request);
        // The timestamp is taken after the loads, so the two-minute window starts at the latest
        // load.
        lastAdRequestTime = System.currentTimeMillis();
    }

    @Override
    public void onChanged(AnchorModel model, AnchorModel.ModelListener.ModelChange event) {
		if(Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "onValueChange(model: " + model + ", event: " + event + ")");
        super.onChanged(model, event);
        // Model changes made while no SMS number is set run only the parent handling and load no
        // ad.
        if (model.getSmsNumber() != null)
            requestAd();
    }


}
