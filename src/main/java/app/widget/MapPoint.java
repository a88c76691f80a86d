package app.widget;

import android.renderscript.Double2;

/**
 * Point of the map projection in metres: x grows to the east, y to the south. Extends Double2, so
 * it can be held wherever a Double2 is expected.
 */
public class MapPoint extends Double2 {

    /**
     * Both coordinates start at 0, as Double2 leaves them.
     */
    public MapPoint() {
        super();
    }

    public MapPoint(double x, double y) {
        super(x, y);
    }

    @Override
    public String toString() {
        // Prints as, for example, MapPoint(x: 1.5, y: -2.0).
        return "MapPoint(x: " + x + ", y: " + y + ")";
    }
}
