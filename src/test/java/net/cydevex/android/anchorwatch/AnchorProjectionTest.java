/*
 * Checks how AnchorProjection turns AnchorModel positions into metre offsets on the map plane,
 * with y growing southward, and back into bearings, distances and geo locations. The projection is
 * the model's listener, so each model setter is followed straight away by reads of the projected
 * points. The first test walks through centering on the boat or the anchor, the focus point, the
 * drift-arc points and the trail. The second test checks the reverse conversions.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.widget.MapPoint;

@RunWith(RobolectricTestRunner.class)
public class AnchorProjectionTest {

    private static void assertPoint(double x, double y, MapPoint point) {
        assertEquals(x, point.x, 0.1);
        assertEquals(y, point.y, 0.1);
    }

    @Test
    public void offsetsAroundBoatOrAnchorWithFocusDriftPointsAndTrail() {
        AnchorProjection projection = new AnchorProjection();
        AnchorModel model = new AnchorModel(projection);
        projection.setAnchorWatch(model);
        projection.setBounds(new MapPoint(80, 80));
        // The reported bounds are larger than the ones set: 80 in, 96 out.
        assertPoint(96, 96, projection.getBounds());

        model.setLastLocation(new GeoLocation(54.32, 10.14));
        model.setAnchorLocation(new GeoLocation(54.3209, 10.14));
        // Before the drop the boat is the origin. The anchor, 0.0009° north or about 100.2 m, sits
        // at negative y.
        assertPoint(0, 0, projection.getLastLocation());
        assertPoint(0, -100.2, projection.getAnchorLocation());
        // Dropping the anchor moves the origin to it, so the boat now lies 100.2 m south.
        model.setDrop(true);
        assertPoint(0, 0, projection.getAnchorLocation());
        assertPoint(0, 100.2, projection.getLastLocation());

        model.setCentered(false);
        // 0.0008° of longitude at 54.32° N is about 52 m east. The focus is used only while the
        // model is not centered.
        model.setFocusLocation(new GeoLocation(54.3209, 10.1408));
        assertPoint(52.1, 0, projection.getFocusLocation());
        model.setCentered(true);
        assertPoint(0, 0, projection.getFocusLocation());

        model.setDriftRadius(40);
        model.setDriftRadiusSmall(10);
        model.setDriftFrom(100);
        model.setDriftTo(260);
        // The arc ends lie on the 40 m radius. Bearing 100 gives x = 40·sin 100 ≈ 39.4 and y =
        // −40·cos 100 ≈ 6.9, and 260 mirrors it to −39.4. The swing point sits on the 10 m small
        // radius opposite the arc's middle; that middle is 180 here, so the point lies north.
        assertPoint(39.4, 6.9, projection.getChainPoint());
        assertPoint(-39.4, 6.9, projection.getBowPoint());
        assertPoint(0, -10, projection.getSwingPoint());
        // The arc from 300 to 60 has its middle at north, so the swing point moves 10 m south.
        model.setDriftFrom(300);
        model.setDriftTo(60);
        assertPoint(0, 10, projection.getSwingPoint());

        List<GeoLocation> fixes = new ArrayList<>(Arrays.asList(new GeoLocation(54.32, 10.14),
                new GeoLocation(54.3209, 10.1408), new GeoLocation(54.3, 10.1)));
        // The trail array has more slots than there are fixes. The first two fixes map to the boat
        // and focus offsets, and the third, kilometres away, leaves a null slot.
        model.setLocations(fixes);
        MapPoint[] trail = projection.getTrail();
        assertEquals(5, trail.length);
        assertPoint(0, 100.2, trail[0]);
        assertPoint(52.1, 0, trail[1]);
        assertNull(trail[2]);
        // With the list doubled to six fixes, the trail grows to 10 slots and the same pattern
        // repeats from index 3.
        fixes.addAll(fixes);
        model.setLocations(new ArrayList<>(fixes));
        assertEquals(10, projection.getTrail().length);
        assertPoint(0, 100.2, projection.getTrail()[3]);
        assertNull(projection.getTrail()[5]);
    }

    @Test
    public void convertsMapPointsToBearingDistanceAndGeoLocations() {
        AnchorProjection projection = new AnchorProjection();
        // Because y grows southward, (−10, −10) points north-west, 315°. Distance is the plain
        // Euclidean length: 3, 4 gives 5.
        assertEquals(315, projection.toBearing(new MapPoint(-10, -10)), 1e-9);
        assertEquals(5, projection.toDistance(new MapPoint(3, -4)), 1e-9);

        GeoLocation boat = new GeoLocation(54.32, 10.14);
        float[] result = new float[3];
        // A point 100 map units south of the boat is checked with Android's own distance and
        // bearing.
        GeoLocation south = projection.toGeoLocation(boat, new MapPoint(0, 100));
        Location.distanceBetween(54.32, 10.14, south.getLatitude(), south.getLongitude(), result);
        assertEquals(100, result[0], 0.5);
        assertEquals(180, Math.abs(result[1]), 0.1);

        // 40 m chain, 5 m depth, 1 m freeboard: 45 - (1 + 1.35 * sqrt(50)) = 34.45 m.
        GeoLocation anchor = projection.toAnchorGeoLocation(boat, 40, 5, 1, 90);
        Location.distanceBetween(54.32, 10.14, anchor.getLatitude(), anchor.getLongitude(), result);
        assertEquals(34.45, result[0], 0.2);
        // Bearing 90 puts the anchor due east of the boat.
        assertEquals(90, result[1], 0.1);
    }
}
