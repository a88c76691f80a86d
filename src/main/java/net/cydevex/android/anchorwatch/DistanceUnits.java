/*
 * Converts distances between meters and a chosen DistanceUnit, and formats a distance as localized
 * text whose unit suffix and precision depend on its size. The conversions work with meters, while
 * formatDistance takes a value already in the unit's own base unit: feet for IMPERIAL, meters for
 * METRIC. Both switch on the nested DistanceUnit enum, which also maps stored labels back to
 * constants.
 */
package net.cydevex.android.anchorwatch;

import java.text.NumberFormat;

public abstract class DistanceUnits {
    
    /**
     * Multiplies by a per-unit factor that starts at 1, so METRIC and any unlisted unit return the
     * input unchanged. The factors are float literals widened to double, so results are not exact;
     * for example, 10 IMPERIAL gives about 3.048. A null unit throws NullPointerException in the
     * switch.
     */
    public static double toMeters(double distance, DistanceUnit distanceUnit) {
        double multiplicator = 1;
        switch (distanceUnit) {
        case NM :
            multiplicator = 1.852f; 
            break;
        case IMPERIAL :
            multiplicator = 0.3048f;
            break;
        case METRIC :
        default :
            break;
        }
        return distance * multiplicator;
    }
    
    
    /**
     * Divides by the same float factors as toMeters, so about 3.048 meters with IMPERIAL gives
     * back about 10. There is no default branch, so an unlisted unit keeps the factor of 1.
     */
    public static double fromMeters(double meters, DistanceUnit distanceUnit) {
        double multiplicator = 1;
        switch (distanceUnit) {
        case METRIC :
            break;
        case NM :
            multiplicator = 1 / 1.852f;  
            break;
        case IMPERIAL :
            multiplicator = 1 / 0.3048f;
            break;
        }
        return multiplicator * meters;
    }

    /**
     * Very simple formatting. 
     *  The unit suffix and the number of fraction digits are chosen
     *  by the magnitude of the distance.
     * 
     * @param distance distance in the base unit of the distance unit
     * @param distanceUnit unit
     * @return formated string 
     */
    public static String formatDistance(double distance, 
                                        DistanceUnit distanceUnit) 
    {
        // Uses the default locale, so the decimal separator and digit grouping depend on the
        // device.
        NumberFormat nf = NumberFormat.getNumberInstance();
        StringBuilder sb = new StringBuilder();
        String units = null;
        
        if (distanceUnit == null) {
            distanceUnit = DistanceUnit.METRIC;
        }
        
        switch(distanceUnit) {
            // Input is in feet. At 6001 feet or more the value is shown in miles, so 10560 becomes
            // "2 mi".
            case IMPERIAL:
                // >= 1.14 miles
                if (distance >= 6001) {
                    units = "mi";
                    distance /= 5280;
                    nf.setMinimumFractionDigits(0);
                    nf.setMaximumFractionDigits(2);
                // >= 100 yards
                } else if (distance >= 300) {
                    units = "yd";
                    distance /= 3;
                    if (distance > 500) { 
                        // Above 500 yards the value is cut to whole tens: 1575 ft becomes 525 yd,
                        // then "520 yd".
                        distance = ((int)distance / 10) * 10;
                        nf.setMinimumFractionDigits(0);
                        nf.setMaximumFractionDigits(0);
                    } else {
                        nf.setMinimumFractionDigits(0);
                        nf.setMaximumFractionDigits(2);
                    }
                // < 10 feet 
                } else if (distance < 10) {
                    units = "in";
                    // Under 10 feet the value is shown in whole inches, so 2.5 becomes "30 in".
                    distance *= 12;
                    nf.setMinimumFractionDigits(0);
                    nf.setMaximumFractionDigits(0);
                } else {
                    units = "ft";
                    if (distance < 20) {
                        nf.setMinimumFractionDigits(0);
                        nf.setMaximumFractionDigits(2);
                    } else {
                        nf.setMinimumFractionDigits(0);
                        nf.setMaximumFractionDigits(0);
                    }
                }
                break;
            case NM:
                // The thresholds 1000 and 100 apply to the raw input; values below 100 keep their
                // value with the "fm" suffix.
                if (distance >= 1000) {
                    units = "nm";
                    distance /= 1000;
                } else if (distance >= 100) {
                    units = "kbl";
                    distance /= 100;
                } else {
                    units = "fm";
                }
                nf.setMinimumFractionDigits(0);
                nf.setMaximumFractionDigits(2);
                break;
            case METRIC:
                units = "m";
                if (distance >= 1000) {
                    units = "km";
                    distance /= 1000;
                    nf.setMaximumFractionDigits(2);
                } else if (distance >= 2) {
                    nf.setMaximumFractionDigits(2);
                } else {
                    // Under 2 meters the value is shown in whole centimeters, so 1.5 becomes "150
                    // cm".
                    units = "cm";
                    distance *= 100;
                    nf.setMaximumFractionDigits(0);
                }
                nf.setMinimumFractionDigits(0);
                break;
            default:
                units = "m";
                nf.setMinimumFractionDigits(2);
                nf.setMaximumFractionDigits(2);
                break;
        }
        
        sb.append(nf.format(distance)).append(' ').append(units);
        return sb.toString();
    }


    enum DistanceUnit {
        METRIC("metric"),
        NM("nauticalMiles"),
        IMPERIAL("imperial");

        private String label;

        private DistanceUnit(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Returns the constant whose label equals the argument. "feet" maps to IMPERIAL on the
         * first pass of the loop, and any other unknown label throws IllegalArgumentException. A
         * null label throws NullPointerException.
         */
        public static DistanceUnit fromLabel(String label) {
            for (DistanceUnit unit : DistanceUnit.values()) {
                if (unit.label.equals(label)) {
                    return unit;
                } else if (label.equals("feet")) {
                    return IMPERIAL;
                }
            }
            throw new IllegalArgumentException(label);
        }
    }
}
