/*
 * Checks on which thread AdLoader.load hands its ad to an AdLoadCallback, over four loads that
 * vary the data supplier and two Boolean "value" fields set by reflection, and that a new AdLoader
 * returns the token its supplier gives. Each delivery records its thread and the ad's text, so one
 * list assertion checks both order and thread.
 */
package app.ads.load;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.internal.ads.ig;
import com.google.android.gms.internal.ads.mf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import adsapi.AdSpec;
import adsclient.RequestData;
import adsutil.AdExecutors;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    @Test
    public void loadsOnCallerOrBackgroundThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdSpec spec = new AdSpec();
        RequestData data = new RequestData();
        Thread caller = Thread.currentThread();
        List<String> ads = new ArrayList<>();
        AdLoadCallback callback = new AdLoadCallback() {
            @Override
            public void onAdLoaded(Object ad) {
                // The caller is the test thread, captured before any load, so a delivery from an
                // executor thread is tagged "worker".
                ads.add((Thread.currentThread() == caller ? "caller " : "worker ") + ad);
            }
        };
        AdLoader.load(context, spec, () -> data, callback);
        AdLoader.load(context, spec, null, callback);
        try {
            // Only the first field is TRUE here, and this load without data is still expected on
            // the caller thread.
            ReflectionHelpers.setField(ig.j, "value", Boolean.TRUE);
            AdLoader.load(context, spec, null, callback);
            ReflectionHelpers.setField(mf.ma, "value", Boolean.TRUE);
            // With both fields TRUE and a data supplier, this is the only load the final assertion
            // expects on a worker.
            AdLoader.load(context, spec, () -> data, callback);
            // The executor runs in order: once this task is done, the load before it is done.
            FutureTask<Void> done = new FutureTask<>(() -> { }, null);
            AdExecutors.background.execute(done);
            done.get(10, TimeUnit.SECONDS);
        } finally {
            // Reset in finally so a failed load or a timed-out wait leaves neither field TRUE for
            // later tests.
            ReflectionHelpers.setField(ig.j, "value", Boolean.FALSE);
            ReflectionHelpers.setField(mf.ma, "value", Boolean.FALSE);
        }
        String withData = "ad(unit: null, request: " + spec + ", data: " + data + ")";
        String noData = "ad(unit: null, request: " + spec + ", data: null)";
        assertEquals(Arrays.asList("caller " + withData, "caller " + noData, "caller " + noData,
                "worker " + withData), ads);
        assertEquals("token-1", new AdLoader(() -> "token-1").getToken());
    }
}
