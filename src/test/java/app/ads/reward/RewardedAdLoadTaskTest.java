/*
 * Runs RewardedAdLoadTask twice with one callback: once with a data supplier, which delivers one
 * rewarded ad, and once with a supplier that throws IllegalStateException, which delivers nothing
 * and logs the exception.
 */
package app.ads.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import adsclient.RequestData;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdLoadTaskTest {

    @Test
    public void loadsOrReportsIllegalState() {
        Context context = RuntimeEnvironment.getApplication();
        RequestData data = new RequestData();
        List<Object> ads = new ArrayList<>();
        RewardCallback callback = new RewardCallback() {
            @Override
            public void onAdLoaded(Object ad) {
                ads.add(ad);
            }
        };
        new RewardedAdLoadTask(context, "unit-1", () -> data, callback).run();
        IllegalStateException failure = new IllegalStateException("not ready");
        // The thrown instance is kept so the log check can assert that the very same object was
        // logged, not just an equal one.
        new RewardedAdLoadTask(context, "unit-1", () -> {
            throw failure;
        }, callback).run();
        // The list holds only the first run's ad, so the failing run must not call onAdLoaded at
        // all.
        assertEquals(Collections.singletonList("rewarded ad(unit: unit-1, data: " + data + ")"), ads);
        ShadowLog.LogItem report = ShadowLog.getLogsForTag("Ads").get(0);
        assertEquals("RewardedAd.load", report.msg);
        assertSame(failure, report.throwable);
    }
}
