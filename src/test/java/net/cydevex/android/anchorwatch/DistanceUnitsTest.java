/*
 * Checks DistanceUnits conversions between metres and each unit's own base, the text formatting
 * that picks a display unit by size, and the mapping from preference labels to units.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import net.cydevex.android.anchorwatch.DistanceUnits.DistanceUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistanceUnitsTest {

    @Test
    public void conversions() {
        // One NM base unit is 1.852 m and one IMPERIAL base unit is 0.3048 m, a foot. METRIC
        // leaves the value unchanged.
        assertEquals(100, DistanceUnits.toMeters(100, DistanceUnit.METRIC), 0);
        assertEquals(185.2, DistanceUnits.toMeters(100, DistanceUnit.NM), 1e-4);
        assertEquals(30.48, DistanceUnits.toMeters(100, DistanceUnit.IMPERIAL), 1e-4);
        assertEquals(100, DistanceUnits.fromMeters(100, DistanceUnit.METRIC), 0);
        assertEquals(100, DistanceUnits.fromMeters(185.2, DistanceUnit.NM), 1e-4);
        assertEquals(100, DistanceUnits.fromMeters(30.48, DistanceUnit.IMPERIAL), 1e-4);
    }

    @Test
    public void formats() {
        // Inputs are in the unit's own base, as the imperial cases show: 6336 ft is 1.2 mi, 451 ft
        // is 150.33 yd and 2.5 ft is 30 in. A null unit formats as metric, and 1500 NM base units
        // read as 1.5 nm.
        String[] expected = {"1.23 km", "12.5 m", "123 cm", "5 m",
            "1.5 nm", "2.5 kbl", "12.3 fm",
            "1.2 mi", "150.33 yd", "500 yd", "30 in", "12.5 ft", "26 ft"};
        String[] actual = {
            DistanceUnits.formatDistance(1234, DistanceUnit.METRIC),
            DistanceUnits.formatDistance(12.5, DistanceUnit.METRIC),
            DistanceUnits.formatDistance(1.234, DistanceUnit.METRIC),
            DistanceUnits.formatDistance(5, null),
            DistanceUnits.formatDistance(1500, DistanceUnit.NM),
            DistanceUnits.formatDistance(250, DistanceUnit.NM),
            DistanceUnits.formatDistance(12.3, DistanceUnit.NM),
            DistanceUnits.formatDistance(6336, DistanceUnit.IMPERIAL),
            DistanceUnits.formatDistance(451, DistanceUnit.IMPERIAL),
            DistanceUnits.formatDistance(1507, DistanceUnit.IMPERIAL),
            DistanceUnits.formatDistance(2.5, DistanceUnit.IMPERIAL),
            DistanceUnits.formatDistance(12.5, DistanceUnit.IMPERIAL),
            DistanceUnits.formatDistance(25.6, DistanceUnit.IMPERIAL)};
        // Joining both arrays gives one assertion that shows every mismatching string at once.
        assertEquals(String.join("|", expected), String.join("|", actual));
    }

    @Test
    public void labels() {
        assertEquals(DistanceUnit.METRIC, DistanceUnit.fromLabel("metric"));
        assertEquals(DistanceUnit.NM, DistanceUnit.fromLabel("nauticalMiles"));
        assertEquals(DistanceUnit.IMPERIAL, DistanceUnit.fromLabel("imperial"));
        // Both "imperial" and "feet" map to IMPERIAL, and an unknown label such as "yards" throws.
        assertEquals(DistanceUnit.IMPERIAL, DistanceUnit.fromLabel("feet"));
        assertThrows(IllegalArgumentException.class, () -> DistanceUnit.fromLabel("yards"));
    }
}
