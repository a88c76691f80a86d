/*
 * Turns the anchor model's geographic state into flat x/y offsets for drawing, and turns such
 * offsets back into coordinates. In these offsets x grows east and y grows south, so north is
 * negative y, and distances are in the units the model and Location.distanceBetween supply.
 * recalculatePositions puts one reference point at the origin: the anchor while isDrop() holds,
 * otherwise the boat's last location. It then places the other point, the focus, the drift-arc
 * points and the trail around it, writing into MapPoint objects that the getters hand out. It runs
 * when a model is set, when bounds change with a model present, and on the listed model changes,
 * and it always reads the stored model, so setAnchorWatch must come first.
 */
package net.cydevex.android.anchorwatch;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import app.widget.MapPoint;
import app.widget.MercatorProjection;

import java.util.List;

public class AnchorProjection implements AnchorModel.ModelListener {

    /**
     * Shared by every instance; only destinationPoint is used, to move from a coordinate along a
     * bearing by a distance.
     */
    private static final MercatorProjection geodesic = new MercatorProjection();

    private MapPoint anchorLocation;
    /**
     * Drawing area as width (x) and height (y), enlarged by setBounds; held by reference, so it is
     * the caller's own object.
     */
    private MapPoint bounds;

    private MapPoint bowPoint;
    private MapPoint chainPoint;
    private AnchorModel anchorWatch;

    private MapPoint focusLocation;
    private MapPoint lastLocation;
    /**
     * A tenth of the bounds width as it was passed in, set by setBounds.
     */
    private double margin;
    /**
     * Planar trail points, where slot i matches entry i of the model's location list and unused
     * slots are null. The array is replaced when it grows, so callers must re-read it through
     * getTrail after each recalculation.
     */
    private MapPoint[] trail;
    private MapPoint swingPoint;

    public AnchorProjection() {
        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "AnchorProjection()");
        this.lastLocation = new MapPoint();
        this.anchorLocation = new MapPoint();
        this.focusLocation = new MapPoint();
        this.chainPoint = new MapPoint();
        this.bowPoint = new MapPoint();
        this.swingPoint = new MapPoint();
    }

    /**
     * Recomputes every planar point from the current model, writing into existing MapPoint objects
     * rather than replacing them; only the trail array is ever swapped for a new one.
     */
    private void recalculatePositions() {
        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "recalculatePositions()");
        float[] offset = new float[3];

        long t0 = SystemClock.elapsedRealtime();
        // Read once here and used as the start point of every trail offset below.
        GeoLocation trackedLocation = this.anchorWatch.getTrackedLocation();
        MapPoint offsetAnchor;

        // In drop mode the boat sits on the reverse of getBearingFrom() as seen from the anchor: a
        // bearing of 30 puts the boat on 210, and a bearing of 200 gives (380) % 360 = 20.
        if (this.anchorWatch.isDrop()) {
            // init anchor and last location
            resetPoint(this.anchorLocation);
            // offsetAnchor is whichever point was just reset to (0,0); every later offset is
            // placed relative to it.
            offsetAnchor = this.anchorLocation;
            computeOffset(this.anchorLocation, this.anchorWatch.getDistance(),
                            (this.anchorWatch.getBearingFrom() + 180.0f) % 360.0f, this.lastLocation);
        } else {
            resetPoint(this.lastLocation);
            offsetAnchor = this.lastLocation;
            computeOffset(this.lastLocation, this.anchorWatch.getDistance(),
                    this.anchorWatch.getBearingFrom(), this.anchorLocation);
        }
        if (this.anchorLocation != null && Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "recalculatePositions() anchorLocation " + this.anchorLocation);
        if (this.lastLocation != null && Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "recalculatePositions() lastLocation: " + this.lastLocation);

        // init focus
        if (!this.anchorWatch.isCentered() && this.anchorWatch.getTrackedLocation() != null &&
                this.anchorWatch.getFocusLocation() != null) {

            // distanceBetween fills offset[0] with the distance in metres and offset[1] with the
            // initial bearing in degrees, between -180 and 180.
            Location.distanceBetween(this.anchorWatch.getTrackedLocation().getLatitude(),
                    this.anchorWatch.getTrackedLocation().getLongitude(),
                    this.anchorWatch.getFocusLocation().getLatitude(),
                    this.anchorWatch.getFocusLocation().getLongitude(), offset);
            // Shifts the bearing into 0..360, so -90 becomes 270, matching the range of the
            // model's own bearings.
            offset[1] = (offset[1]  + 360.0f) % 360.0f;
            computeOffset(offsetAnchor, offset[0],
                    offset[1], this.focusLocation);

            if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
                Log.v("AnchorProjection", "recalculatePositions() focusLocation: " + this.focusLocation);
        } else {
            this.focusLocation.x = 0.0d;
            this.focusLocation.y = 0.0d;
        }

        // init drift radius
        if (this.anchorWatch.getDriftRadius() > 0.0) {

            // radius
            if (this.anchorWatch.getDriftFrom() >= 0) {
                computeOffset(offsetAnchor, (float) this.anchorWatch.getDriftRadius(),
                        this.anchorWatch.getDriftFrom(), this.chainPoint);
            }

            // drift radius bow
            if (this.anchorWatch.getDriftTo() >= 0) {
                computeOffset(offsetAnchor, (float) this.anchorWatch.getDriftRadius(),
                        this.anchorWatch.getDriftTo(), this.bowPoint);
            }

            // swing location
            if (this.anchorWatch.getDriftRadiusSmall() > 0.0) {
                // The swing point bisects the arc running from driftTo onward to driftFrom, which
                // is the part outside the driftFrom-to-driftTo sweep. For from 300 and to 60, to
                // becomes 420, the arc is 120 and mid = 60 + 120 = 180. For from 90 and to 180,
                // the arc is 90 and mid = 180 + 135 = 315. mid can reach 360 or more, which sine
                // and cosine treat as the same direction.
                int from = this.anchorWatch.getDriftFrom();
                int to = this.anchorWatch.getDriftTo() < this.anchorWatch.getDriftFrom() ?
                        this.anchorWatch.getDriftTo() + 360 : this.anchorWatch.getDriftTo();
                int arc = (to - from) % 360;
                int mid = this.anchorWatch.getDriftTo() + ((360 - arc) / 2);
                computeOffset(offsetAnchor, (float) this.anchorWatch.getDriftRadiusSmall(), mid, this.swingPoint);
            }
        }

        // init trail locations
        List<GeoLocation> locations = this.anchorWatch.getLocations();
        // Without a location list or a tracked location, the previous trail array is left as it
        // was.
        if (locations != null && trackedLocation != null) {
            // The first allocation leaves 75% headroom, so 8 locations give 14 slots; an empty
            // list gives a zero-length array, which the growth step replaces later.
            if (this.trail == null) {
                this.trail = new MapPoint[(int) (locations.size() * 1.75d)];
            }

            // Growth again sizes to 1.75 times the current count, so 20 locations give 35 slots.
            // Earlier MapPoint objects carry over so the loop below can reuse them instead of
            // allocating.
            if (locations.size() > this.trail.length) {
                MapPoint[] grownTrail = new MapPoint[(int) ((locations.size() * 1.75d))];
                if (this.trail.length > 0) {
                    System.arraycopy(this.trail, 0, grownTrail, 0, this.trail.length - 1);
                }
                this.trail = grownTrail;
            }

            // With 10 slots and 4 locations, slots 9 down to 3 are nulled, leaving slots 0 to 2
            // for the loop below.
            if (locations.size() >= 0) {
                // Clears the newest location's entry and any past the current list size so that
                // stale points from a longer earlier trail do not linger.
                for (int i = this.trail.length - 1; i >= Math.max(0, locations.size() - 1); i--) {
                    this.trail[i] = null;
                }
            }

            // Walks every entry but the last, from index size-2 down to 0. Each point is placed at
            // its distance and bearing from the tracked location, measured from the origin point;
            // with fewer than two locations nothing is placed.
            for (int i = locations.size() - 2; i >= 0; i--) {
                GeoLocation trackLoc = locations.get(i);
                Location.distanceBetween(trackedLocation.getLatitude(), trackedLocation.getLongitude(),
                        trackLoc.getLatitude(), trackLoc.getLongitude(), offset);
                offset[1] = (offset[1]  + 360.0f) % 360.0f;
                // Reuses the MapPoint already in the slot when there is one, so getters keep
                // seeing the same objects.
                MapPoint p = this.trail[i];
                if (p == null) {
                    p = new MapPoint();
                }
                this.trail[i] = p;
                computeOffset(offsetAnchor, offset[0], offset[1], p);
            }
        }

        long time = SystemClock.elapsedRealtime() - t0;
        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "recalculatePositions() time: " + time);
    }



    /**
     * Moves the given object to (0,0) in place, so anyone already holding it sees the change.
     */
    void resetPoint(MapPoint point) {
        point.x = 0.0d;
        point.y = 0.0d;
    }


    /**
     * Polar-to-planar step relative to (0,0): x = d·sin(b) and y = -d·cos(b). With d = 10, a
     * bearing of 0 gives (0,-10), straight up; 90 gives (10,0); 180 gives (0,10).
     */
    private void computeOffset(MapPoint center, float distance, float bearing, MapPoint offset) {
        offset.x = Math.sin(Math.toRadians(bearing)) * distance;
        offset.y = -1 * (Math.cos(Math.toRadians(bearing)) * distance);
    }
    /**
     * Getters return the live objects that each recalculation overwrites in place.
     */
    public MapPoint getAnchorLocation() {
        return this.anchorLocation;
    }

    public MapPoint getBounds() {
        return this.bounds;
    }

    public MapPoint getChainPoint() {
        return this.chainPoint;
    }

    public MapPoint getBowPoint() {
        return this.bowPoint;
    }

    public MapPoint getFocusLocation() {
        return this.focusLocation;
    }

    public MapPoint getLastLocation() {
        return this.lastLocation;
    }

    public AnchorModel getAnchorWatch() {
        return this.anchorWatch;
    }

    public MapPoint getSwingPoint() {
        return this.swingPoint;
    }

    public MapPoint[] getTrail() {
        return this.trail;
    }

    /**
     * Stores the model and recomputes at once, so the model must not be null.
     */
    public void setAnchorWatch(AnchorModel anchorWatch) {
        this.anchorWatch = anchorWatch;
        recalculatePositions();
    }

    /**
     * Enlarges the given MapPoint itself by two margins of 10% of its width on each axis, so
     * 1000×600 becomes 1200×800. newBounds must not be null, because its x is read at once;
     * recomputation happens only when a model is already set.
     */
    public void setBounds(MapPoint newBounds) {
        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "setBounds(bounds: " + newBounds + ")");
        this.bounds = newBounds;
        this.margin = this.bounds.x * 0.1d;
        MapPoint mapPoint = this.bounds;
        mapPoint.x = mapPoint.x + (this.margin * 2.0d);
        mapPoint = this.bounds;
        mapPoint.y = mapPoint.y + (this.margin * 2.0d);
        if (this.anchorWatch != null) {
            recalculatePositions();
        }
    }

    /**
     * An alarm changes no geometry, so nothing is recomputed.
     */
    @Override
    public void onAlarm(AnchorModel model) {
    }

    /**
     * Replaces the object outright; later recalculations write the focus into this new object, or
     * zero it.
     */
    public void setFocusLocation(MapPoint focusLocation) {
        this.focusLocation = focusLocation;
    }

    /**
     * Estimates the anchor's coordinates by moving from the boat along heading by an estimated
     * horizontal distance. With 50 of chain, depth 10 and freeboard 1, the distance is 60 − (1 +
     * 14.14 × 1.35) ≈ 39.9; with only 10 of chain at the same depth and freeboard, it comes out
     * just below zero.
     */
    public GeoLocation toAnchorGeoLocation(GeoLocation geoLocation, float chainLength, float depth,
                                            float freeBoard, float heading) {

        if (Log.isLoggable("AnchorProjection", Log.VERBOSE)) {
            Log.v("AnchorProjection",
                    "toAnchorGeoLocation(center: " + geoLocation + ", chainLength: " + chainLength +
                    ", waterDepth: " + depth  + ", freeboard: " + freeBoard  +
                    ", bearing: " + heading + ")");
        }
        // distance between boat and anchor: chain length plus depth, minus the freeboard
        // and the hypotenuse of a 45° triangle over the depth, scaled by 1.35
        float distance = (float) (chainLength + depth - (freeBoard
                + Math.sqrt((2.0f * depth * depth)) * 1.35d));

        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "toAnchorGeoLocation(...) distance: " + distance);
        return geodesic.destinationPoint(geoLocation.getLatitude(),
                geoLocation.getLongitude(), heading, distance);
    }

    public double toBearing(MapPoint point) {
        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "toBearing(coords: " + point + ")");

        double bearing = computeBearing(point);

        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "toBearing(...) bearing: " + bearing);
        return bearing;
    }

    /**
     * Inverse of computeOffset's angle: adding 90 turns atan2's east-based angle into a
     * north-based bearing, because y grows south. (0,-10) gives -90 + 90 = 0, (10,0) gives 90, and
     * (-10,0) gives (180 + 90 + 360) % 360 = 270.
     */
    public double computeBearing(MapPoint point) {
        // atan2 [-180°, 180°] -> [0°, 360°]
        return (Math.toDegrees(Math.atan2(point.y, point.x)) + 90.0d + 360.0d) % 360.0d;
    }

    public double toDistance(MapPoint point) {
        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "toDistance(coords: " + point + ")");

        double distance = computeDistance(point);

        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "toDistance(...) distance: " + distance);
        return distance;
    }

    /**
     * Straight-line length of the offset, in the same units as its coordinates.
     */
    public double computeDistance(MapPoint point) {
        return Math.sqrt(Math.pow(point.x, 2.0d) + Math.pow(point.y, 2.0d));
    }

    /**
     * Reverses computeOffset: reads the offset's bearing and length, then moves that far from
     * center along that bearing.
     */
    public GeoLocation toGeoLocation(GeoLocation center, MapPoint point) {
        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "toGeoLocation(center: " + center + ", coords: " + point + ")");

        double bearing = computeBearing(point);

        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "toGeoLocation(...) bearing: " + bearing);

        double distance = computeDistance(point);

        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection", "toGeoLocation(...) distance: " + distance);

        GeoLocation loc = geodesic.destinationPoint(center.getLatitude(),
                center.getLongitude(), bearing, distance);
        if (Log.isLoggable("AnchorProjection", Log.VERBOSE))
            Log.v("AnchorProjection",
                    "toGeoLocation(...) from: " + center.toString() + " to: " + loc);
        return loc;
    }

    @Override
    public void onChanged(AnchorModel model, AnchorModel.ModelListener.ModelChange change) {
        // Only these change kinds trigger recalculation; any other kind matches no case and is
        // ignored. The model argument is not read, because the stored model is used.
        switch (change) {
            case ANCHOR_LOCATION_CHANGED:
            case LAST_LOCATION_CHANGED:
            case CENTERED_CHANGED:
            case FOCUS_LOCATION_CHANGED:
            case DRIFT_RADIUS_CHANGED:
            case DROP_CHANGED:
            case LOCATION_LOG_CHANGED:
                recalculatePositions();
                break;
        }
    }
}
