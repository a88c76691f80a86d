/*
 * Checks that a FixFilter made by a LocationRecorder narrows the recorded fixes by a time window
 * and a maximum accuracy. It also checks that an AnchorModel given the same filter applies it to
 * every location list it is handed. The bounds are added one at a time, so each assertion tests
 * the earlier bounds plus one more.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;

import net.cydevex.android.anchorwatch.LocationRecorder.FixFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FixFilterTest {

    @Test
    public void filteredFixesKeepTimeAndAccuracyBounds() {
        GeoLocation f1 = fix(1000, 5);
        GeoLocation f2 = fix(2000, 20);
        GeoLocation f3 = fix(3000, 5);
        GeoLocation f4 = fix(4000, 10);
        LocationRecorder recorder = new LocationRecorder(null, null);
        // The null entry is dropped: the unfiltered result is the four fixes without it.
        recorder.setFixes(new ArrayList<>(Arrays.asList(f1, null, f2, f3, f4)));
        FixFilter filter = recorder.createFilter();
        assertEquals(Arrays.asList(f1, f2, f3, f4), recorder.getFilteredFixes(filter));
        // Bounds are inclusive. A minimum of 2000 keeps f2, whose time is exactly 2000, a maximum
        // of 3000 keeps f3, and a maximum accuracy of 5 keeps f3 but drops f2 with 20.
        filter.setMinTime(2000);
        assertEquals(Arrays.asList(f2, f3, f4), recorder.getFilteredFixes(filter));
        filter.setMaxTime(3000);
        assertEquals(Arrays.asList(f2, f3), recorder.getFilteredFixes(filter));
        filter.setMaxAccuracy(5);
        assertEquals(Arrays.asList(f3), recorder.getFilteredFixes(filter));

        AnchorModel model = new AnchorModel(null);
        model.setNotifyEnabled(false);
        model.setLocations(new ArrayList<>(Arrays.asList(f1, f2)));
        model.setLocationLogFilter(filter);
        // f1 is before the minimum time and f2 is over the accuracy bound, so nothing is left;
        // setting the locations again applies the filter that is already set.
        assertEquals(Arrays.asList(), model.getLocations());
        model.setLocations(new ArrayList<>(Arrays.asList(f1, f2, f3, f4)));
        assertEquals(Arrays.asList(f3), model.getLocations());
    }

    private static GeoLocation fix(long time, float accuracy) {
        // Offsetting the longitude by time/1e6 gives each fix its own position, e.g. time 1000
        // gives 10.141.
        GeoLocation fix = new GeoLocation(54.32, 10.14 + time / 1e6);
        fix.setTime(time);
        fix.setAccuracy(accuracy);
        return fix;
    }
}
