/*
 * Checks MercatorProjection.destinationPoint against a wrap across the date line and against
 * Location.distanceBetween.
 */
package app.widget;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import net.cydevex.android.anchorwatch.GeoLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MercatorProjectionTest {

    @Test
    public void destinationPointFollowsBearingAndWrapsAcrossTheDateLine() {
        MercatorProjection projection = new MercatorProjection();
        // The arc length of one degree on a sphere of radius 6371001 m is about 111195 m; going
        // east from 179.5° by that distance reaches 180.5°, which must come back as -179.5°.
        double oneDegree = 6371001 * Math.PI / 180;

        GeoLocation east = projection.destinationPoint(0, 179.5, 90, oneDegree);
        assertEquals(0, east.getLatitude(), 1e-9);
        assertEquals(-179.5, east.getLongitude(), 1e-9);

        GeoLocation southWest = projection.destinationPoint(54.32, 10.14, 225, 1000);
        float[] result = new float[3];
        Location.distanceBetween(54.32, 10.14, southWest.getLatitude(), southWest.getLongitude(), result);
        // Location.distanceBetween reports the initial bearing from -180 to 180, so bearing 225
        // appears as -135.
        assertEquals(1000, result[0], 5);
        assertEquals(-135, result[1], 0.3);
    }
}
