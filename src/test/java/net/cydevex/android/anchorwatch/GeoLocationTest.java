/*
 * Pins down the text GeoLocation produces for latitude and longitude in the DMS, DM and D styles,
 * and how CoordinateFormat.fromLabel maps labels to formats. Latitude degrees are padded to two
 * digits and longitude degrees to three, and a hemisphere letter replaces the sign.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.*;

import net.cydevex.android.anchorwatch.GeoLocation.CoordinateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationTest {

    @Test
    public void formatsDegreesMinutesSecondsWithHemisphere() {
        GeoLocation l = new GeoLocation(-33.8568, -151.2153);
        assertEquals("33° 51′ 24.48″ S", l.toLatitudeString(CoordinateFormat.DMS));
        // A null format yields DMS text, with seconds to two decimals by default.
        assertEquals("151° 12′ 55.08″ W", l.toLongitudeString(null));
        // With a precision of 0 the seconds become whole (24.48 gives 24) but are still printed
        // with two decimals.
        assertEquals("33° 51′ 24.00″ S", l.toLatitudeString(CoordinateFormat.DMS, 0));
        // toString joins the DMS latitude and longitude; 0.01° is 0.01 × 3600 = 36 seconds.
        assertEquals("00° 00′ 36.00″ N 000° 00′ 36.00″ E", new GeoLocation(0.01, 0.01).toString());
    }

    @Test
    public void formatsDegreesMinutes() {
        GeoLocation l = new GeoLocation(54.32, 10.14);
        assertEquals("54° 19.2′ N", l.toLatitudeString(CoordinateFormat.DM));
        assertEquals("010° 08.4′ E", l.toLongitudeString(CoordinateFormat.DM));
        // Rounding carries into the degrees: 54.9999999° is 54° 59.999994′, which rounds up to 55°
        // 00′.
        assertEquals("55° 00′ N", new GeoLocation(54.9999999, 0).toLatitudeString(CoordinateFormat.DM));
    }

    @Test
    public void formatsDecimalDegrees() {
        GeoLocation l = new GeoLocation(5.5, 123.4567891);
        assertEquals("05.5° N", l.toLatitudeString(CoordinateFormat.D));
        // Decimal degrees keep six decimals here, so 123.4567891 becomes 123.456789.
        assertEquals("123.456789° E", l.toLongitudeString(CoordinateFormat.D));
        // Precision 0 rounds 9.4 to 9, padded to three digits.
        assertEquals("009° E", new GeoLocation(0, 9.4).toLongitudeString(CoordinateFormat.D, 0));
    }

    @Test
    public void coordinateFormatFromLabel() {
        assertEquals(CoordinateFormat.DMS, CoordinateFormat.fromLabel("DMS"));
        assertEquals(CoordinateFormat.DM, CoordinateFormat.fromLabel("DM"));
        assertEquals(CoordinateFormat.D, CoordinateFormat.fromLabel("D"));
        // Labels match case-sensitively, and an unknown label throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CoordinateFormat.fromLabel("dms"));
    }
}
