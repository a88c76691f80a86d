/*
 * Drives the LocationRecorder of a created AnchorService through simulated GNSS events, injected
 * fixes and shadow clock time. One test checks the FixState it reports. GNSS start, first-fix and
 * stop events give STARTED, FIRST_FIX and STOPPED, a fix moves the state on, and a stale fix ends
 * in FIX_LOST. The other test checks accuracy replacement, the minimum distance and trimming to a
 * maximum number of kept fixes.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.cydevex.android.anchorwatch.LocationRecorder.FixState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LocationRecorderTest {

    /**
     * Grants the permissions before creating the service, then returns that service's recorder.
     */
    private LocationRecorder recorder() {
        AppHost.grantPermissions();
        return AppHost.createService().get().getLocationRecorder();
    }

    @Test
    public void statesFollowGnssAndFixes() {
        LocationRecorder r = recorder();
        ShadowLocationManager gnss = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        assertEquals(FixState.FIX_ACQUIRED, r.getState());
        gnss.simulateGnssStatusStarted();
        ShadowLooper.idleMainLooper();
        assertEquals(FixState.STARTED, r.getState());
        AppHost.fix(54.32, 10.14, 5);
        gnss.simulateGnssStatus(new GnssStatus.Builder().build());
        ShadowLooper.idleMainLooper();
        assertEquals(FixState.FIX_ACQUIRED, r.getState());
        // Twenty seconds with no new fix leave the state as it was; it changes only with the next
        // GNSS status report.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(FixState.FIX_ACQUIRED, r.getState());
        gnss.simulateGnssStatus(new GnssStatus.Builder().build());
        ShadowLooper.idleMainLooper();
        assertEquals(FixState.FIX_LOST, r.getState());
        gnss.simulateGnssStatusFirstFix(100);
        ShadowLooper.idleMainLooper();
        assertEquals(FixState.FIRST_FIX, r.getState());
        AppHost.fix(54.32, 10.14, 5);
        // A fix after FIRST_FIX switches to STARTED at once, without idling the looper.
        assertEquals(FixState.STARTED, r.getState());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(FixState.STARTED, r.getState());
        // Deep sleep advances elapsed realtime but not uptime. The loss shows after this extra
        // second, so the fix age counts the time spent asleep.
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(FixState.FIX_LOST, r.getState());
        gnss.simulateGnssStatusStopped();
        ShadowLooper.idleMainLooper();
        assertEquals(FixState.STOPPED, r.getState());
    }

    @Test
    public void accuracyAndDistanceFiltersAndTrimming() {
        LocationRecorder r = recorder();
        // Kept as a raw list and read again after each fix without calling getFixes, so the size
        // checks rely on it being the recorder's own list.
        List fixes = r.getFixes();
        AppHost.fix(54.32, 10.14, 60);
        // The second fix with accuracy 60, about 1.1 km north, is not kept: there is still one
        // entry and the last fix stays at 54.32.
        AppHost.fix(54.33, 10.14, 60);
        assertEquals(1, fixes.size());
        assertEquals(54.32, r.getLastFix().getLatitude(), 0);
        // A fix 0.000005° (about 0.56 m) away but more accurate replaces the stored one in place:
        // still one entry, now with accuracy 3.
        AppHost.fix(54.320005, 10.14, 3);
        assertEquals(1, fixes.size());
        assertEquals(3f, ((GeoLocation) fixes.get(0)).getAccuracy(), 0);
        r.setMinDistance(10);
        // With a 10 m minimum, a fix 0.00005° (about 5.6 m) away becomes the last fix but adds no
        // entry.
        AppHost.fix(54.32005, 10.14, 3);
        assertEquals(1, fixes.size());
        assertEquals(54.32005, r.getLastFix().getLatitude(), 0);
        // With at most two fixes, the next fixes are about 16.7 m and 22 m apart, so both are
        // added and the oldest is dropped, leaving 54.3202 and the last fix.
        r.setMaxFixes(2);
        AppHost.fix(54.3202, 10.14, 3);
        AppHost.fix(54.3204, 10.14, 3);
        assertEquals(2, fixes.size());
        assertEquals(54.3202, ((GeoLocation) fixes.get(0)).getLatitude(), 0);
        assertEquals(r.getLastFix(), fixes.get(1));
    }
}
