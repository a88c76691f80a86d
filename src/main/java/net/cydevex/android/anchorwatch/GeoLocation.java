/*
 * Holds a coordinate with accuracy, time and a tag, and formats it as degree strings. When a
 * Location is wrapped, latitude, longitude, accuracy and time are read from and written to it, and
 * the matching fields are bypassed; otherwise the fields hold them. The tag always lives in this
 * object. toLatitudeString and toLongitudeString run formatCoordinate on the absolute value, then
 * append the hemisphere letter.
 */
package net.cydevex.android.anchorwatch;

import android.location.Location;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class GeoLocation {
    /**
     * One NumberFormat in the default locale, shared by every instance, so the decimal separator
     * follows the device locale and formatCoordinate resets its settings on each call.
     */
    private static NumberFormat FORMATTER = NumberFormat.getInstance();
    private float accuracy;
    private double latitude;
    private Location location;
    private double longitude;
    private long tag;
    private long time;

    public enum CoordinateFormat {
        DMS("DMS"), DM("DM"), D("D");
        
        private String label;

        CoordinateFormat(String label) {
            this.label = label;
        }

        /**
         * Matching is exact and case-sensitive; an unknown or null label throws
         * IllegalArgumentException carrying that label.
         */
        public static CoordinateFormat fromLabel(String s) {
            for (CoordinateFormat format : values()) {
                if (format.label.equals(s))
                    return format;
            }
            throw new IllegalArgumentException(s);
        }
    }

    /**
     * If the Location is later cleared with setLocation(null), getters fall back to the fields,
     * which this constructor leaves at zero.
     */
    public GeoLocation(Location location) {
        this.location = location;
    }

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoLocation() {
    }

    /**
     * Builds an unsigned string with the degrees zero-padded to three digits; the sign is dropped
     * and the caller adds N, S, E or W instead.
     */
    private StringBuilder formatCoordinate(double d, CoordinateFormat pattern, int decimals) {

        // defaults
        if (pattern == null) {
            pattern = CoordinateFormat.DMS;
        }
        // A negative decimals value picks the default for the format: 6 for D, 4 for DM and 2 for
        // DMS.
        if (decimals < 0) {
            switch (pattern) {
                case D:
                    decimals = 6;
                    break;
                case DM:
                    decimals = 4;
                    break;
                case DMS:
                    decimals = 2;
                    break;
                default:
                    pattern = CoordinateFormat.DMS;
                    decimals = 2;
                    break;
            }
        }
        d = Math.abs(d);
        double degrees;
        double minutes;
        double seconds;
        FORMATTER.setMinimumIntegerDigits(1);
        FORMATTER.setMinimumFractionDigits(0);
        FORMATTER.setMaximumFractionDigits(decimals);
        FORMATTER.setRoundingMode(RoundingMode.HALF_UP);
        StringBuilder s = new StringBuilder();
        switch (pattern) {
            case D:
                // 7.1234567 rounds to 7.123457 and prints as 007.123457°, with the locale's
                // decimal separator.
                d = roundTo(d, decimals);
                if (d < 100.0d) {
                    s.append('0');
                }
                if (d < 10.0d) {
                    s.append('0');
                }
                s.append(FORMATTER.format(d));
                s.append('°');
                break;
            case DM:
                // Rounds the total minutes before splitting: 52.5123456 gives 3150.7407, so
                // degrees are 52 and minutes 30.7407, printed as 052° 30.7407′.
                d = roundTo(d * 60.0d, decimals);
                degrees = Math.floor(d / 60.0d);
                minutes = roundTo(d % 60.0d, decimals);
                if (degrees < 100.0d) {
                    s.append('0');
                }
                if (degrees < 10.0d) {
                    s.append('0');
                }
                s.append((int) degrees)
                        .append('°')
                        .append(' ');
                if (minutes < 10.0d) {
                    s.append('0');
                }
                s.append(FORMATTER.format(minutes)).append('′');
                break;
            case DMS:
                // Rounding the total seconds first lets a carry reach minutes and degrees.
                // 52.5123456 gives 189044.44, which prints as 052° 30′ 44.44″, while 59.999″
                // becomes the next minute instead of 60″.
                d = roundTo(d * 3600.0d, decimals);
                degrees = Math.floor(d / 3600.0d);
                minutes = Math.floor(d / 60.0d) % 60.0d;
                seconds = roundTo(d % 60.0d, decimals);
                if (degrees < 100.0d) {
                    s.append('0');
                }
                if (degrees < 10.0d) {
                    s.append('0');
                }
                s.append((int) degrees)
                        .append('°')
                        .append(' ');
                if (minutes < 10.0d) {
                    s.append('0');
                }
                s.append((int) minutes)
                        .append('′')
                        .append(' ');
                if (seconds < 10.0d) {
                    s.append('0');
                }
                // Seconds always show at least two decimals, so 5 seconds prints as 05.00″.
                FORMATTER.setMinimumFractionDigits(2);
                s.append(FORMATTER.format(seconds)).append('″');
                break;

            default:
                break;
        }
        return s;
    }


    /**
     * Scales by 10^decimals, rounds to a whole number and scales back, so roundTo(30.74074, 4) =
     * 307407 / 10000 = 30.7407.
     */
    private double roundTo(double d, int decimals) {
        return Math.round(Math.pow(10.0d, decimals) * d) / Math.pow(10.0d, decimals);
    }

    public float getAccuracy() {
        if (this.location != null) {
            return this.location.getAccuracy();
        }
        return this.accuracy;
    }

    public Location getLocation() {
        return this.location;
    }

    public double getLatitude() {
        if (this.location != null) {
            return this.location.getLatitude();
        }
        return this.latitude;
    }

    public double getLongitude() {
        if (this.location != null) {
            return this.location.getLongitude();
        }
        return this.longitude;
    }

    public long getTag() {
        return this.tag;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GeoLocation)) {
            return false;
        }
        // Compares values through the getters, so a wrapped and a field-backed instance with the
        // same latitude, longitude, time and accuracy are equal; the tag is not compared.
        return Double.compare(((GeoLocation) o).getLatitude(), getLatitude()) == 0 && Double.compare(((GeoLocation) o).getLongitude(), getLongitude()) == 0 && ((GeoLocation) o).getTime() == getTime() && Float.compare(((GeoLocation) o).getAccuracy(), getAccuracy()) == 0;
    }

    public long getTime() {
        if (this.location != null) {
            return this.location.getTime();
        }
        return this.time;
    }

    public void setAccuracy(float accuracy) {
        if (this.location != null) {
            this.location.setAccuracy(accuracy);
        } else {
            this.accuracy = accuracy;
        }
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public int hashCode() {
        // Reads the fields, with the 31-multiplier scheme; the != 0 checks let 0.0 and -0.0 both
        // contribute 0. The long result is narrowed to int at the end.
        long result = 17;
        result = (result * 31) + (this.latitude != 0.0d ? Double.doubleToLongBits(this.latitude) : 0);
        result = (result * 31) + (this.longitude != 0.0d ? Double.doubleToLongBits(this.longitude) : 0);
        result = (result * 31) + this.time;
        return (int) ((result * 31) + (this.accuracy != 0.0f ? Float.floatToIntBits(this.accuracy) : 0));
    }

    public void setLatitude(double latitude) {
        if (this.location != null) {
            this.location.setLatitude(latitude);
        } else {
            this.latitude = latitude;
        }
    }

    public void setLongitude(double longitude) {
        if (this.location != null) {
            this.location.setLongitude(longitude);
        } else {
            this.longitude = longitude;
        }
    }

    public void setTag(long tag) {
        this.tag = tag;
    }

    public void setTime(long time) {
        if (this.location != null) {
            this.location.setTime(time);
        } else {
            this.time = time;
        }
    }

    public String toLatitudeString(CoordinateFormat format) {
        return toLatitudeString(format, -1);
    }

    public String toLatitudeString(CoordinateFormat format, int decimals) {
        StringBuilder lat = formatCoordinate(getLatitude(), format, decimals);
        if (lat != null) {
            // Latitude needs at most two degree digits, so the first padding character goes: 052°
            // … becomes 52° … N, and negative values get S.
            lat.deleteCharAt(0);
            return lat.append(' ').append(getLatitude() < 0.0d ? 'S' : 'N').toString();
        }
        return "-";
    }

    public String toLongitudeString(CoordinateFormat format) {
        return toLongitudeString(format, -1);
    }

    public String toLongitudeString(CoordinateFormat format, int decimals) {
        StringBuilder lon = formatCoordinate(getLongitude(), format, decimals);
        if (lon != null) {
            // Longitude keeps all three degree digits; negative values get W and zero gets E.
            return lon.append(' ').append(getLongitude() < 0.0d ? 'W' : 'E').toString();
        }
        return "-";
    }

    public String toCoordinateString(CoordinateFormat format) {
        // Latitude and longitude are joined with one space, each using its format's default
        // decimals.
        return new StringBuilder().append(toLatitudeString(format)).append(" ").append(toLongitudeString(format)).toString();
    }

    @Override
    public String toString() {
        return toCoordinateString(CoordinateFormat.DMS);
    }
}
