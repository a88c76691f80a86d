/*
 * Finds where a start point ends up after travelling a distance in metres along a bearing in
 * degrees. It uses the spherical great-circle formulas with an earth radius of 6371001 m and
 * returns degrees as a GeoLocation.
 */
package app.widget;

import net.cydevex.android.anchorwatch.GeoLocation;

/**
 * Map projection helpers.
 *
 */
public class MercatorProjection {

    private double equatorLength = 40030179.87522645d;
    private double meridianLength = equatorLength;

    /**
     * The origin sits at the centre of the plane, half the equator length along each axis.
     */
    private MapPoint origin = new MapPoint(equatorLength / 2d, meridianLength / 2d);

    private double xPerDegree = equatorLength / 360d;
    private double xPerRadian = equatorLength / (2d * Math.PI);
    private double yPerDegree = meridianLength / 360d;
    private double yPerRadian = meridianLength / (2d * Math.PI);

    /**
     * Multiplies by pi/180, and toDegrees divides by the same factor, so the two are inverses up
     * to rounding.
     */
    private double toRadians(final double degrees) {
        return degrees * 0.017453292519943295d;
    }

    private double toDegrees(final double radians) {
        return radians / 0.017453292519943295d;
    }

    public GeoLocation destinationPoint(final double latitude, final double longitude,
            final double bearing, final double distance) {
        final double bearingRad = toRadians(bearing);
        final double earthRadius = 6371001d; // m
        // The angular distance in radians is arc length over radius, so 6371 m gives about 0.001
        // rad.
        final double distRatio = distance / earthRadius;
        final double distRatioSine = Math.sin(distRatio);
        final double distRatioCosine =  Math.cos(distRatio);

        final double startLatRad = toRadians(latitude);
        final double startLonRad = toRadians(longitude);

        final double startLatCos = Math.cos(startLatRad);
        final double startLatSin = Math.sin(startLatRad);

        // With a bearing of 0 from the equator, the end latitude equals the angular distance.
        final double endLatRads = Math.asin(
                (startLatSin * distRatioCosine) +
                (startLatCos * distRatioSine * Math.cos(bearingRad)));
        // atan2 keeps the correct quadrant, and it needs the end latitude, so that line must come
        // first.
        final double endLonRads = startLonRad
                + Math.atan2(Math.sin(bearingRad) * distRatioSine * startLatCos,
                        distRatioCosine - (startLatSin * Math.sin(endLatRads)));

        // adjust to range -180 to 180
        final double deltaLon = 3d * Math.PI;
        // Adding 3π, taking the remainder by 2π and subtracting π maps the longitude into -π..π
        // for input above -3π. For example, 3.5 rad gives 12.925 % 6.283 = 0.358, minus π, which
        // is about -2.783.
        final double endLon = (endLonRads + deltaLon) % (2d * Math.PI) - Math.PI;

        return new GeoLocation(toDegrees(endLatRads), toDegrees(endLon));
    }

}
