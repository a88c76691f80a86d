/*
 * Reads and writes SharedPreferences entries whose keys are string resources, resolving each key
 * id with context.getString on every access. Numbers are kept as strings: getInt and getDouble
 * read the string and parse it, falling back to the default when it is absent, empty or
 * unparseable. putIntAsString writes the matching string form. Each write uses a fresh Editor and
 * commits on the calling thread.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Utility methods for preferences.
 */
public abstract class PreferenceUtils {

    /**
     * Falls back to false when the key is missing.
     */
    public static boolean getBoolean(final SharedPreferences sharedPreferences,
            final Context context, final int preferenceKeyId) {
        return getBoolean(sharedPreferences, context,
                preferenceKeyId, false /*defaultValue*/);
    }

    public static boolean getBoolean(final SharedPreferences sharedPreferences,
            final Context context, final int preferenceKeyId,
            final boolean defaultValue) {
        return sharedPreferences.getBoolean(context.getString(preferenceKeyId),
                defaultValue);
    }

    public static double getDouble(final SharedPreferences sharedPreferences,
            final Context context, final int preferenceKeyId,
            final double defaultValue) {
        // Because this reads through getString, a value stored under another type, such as by
        // putBoolean, makes SharedPreferences throw ClassCastException instead of returning the
        // default.
        final String stringValue =
                getString(sharedPreferences, context, preferenceKeyId);
        double ret = defaultValue;
        if (stringValue != null && stringValue.length() > 0) {
            try {
                // A malformed value such as "1,5" lands in the empty catch, so ret keeps
                // defaultValue.
                ret = Double.parseDouble(stringValue);
            } catch (final NumberFormatException ex) {
            }
        }
        return ret;
    }

    /**
     * Falls back to 0, the same value an unparseable string gives here.
     */
    public static int getInt(final SharedPreferences sharedPreferences,
            final Context context, final int preferenceKeyId) {
        return getInt(sharedPreferences, context,
                preferenceKeyId, 0 /*defaultValue*/);
    }

    public static int getInt(final SharedPreferences sharedPreferences,
            final Context context, final int preferenceKeyId,
            final int defaultValue) {
        final String stringValue =
                getString(sharedPreferences, context, preferenceKeyId);
        int ret = defaultValue;
        if (stringValue != null && stringValue.length() > 0) {
            try {
                // parseInt rejects decimals and out-of-range values, so "2.0" and "3000000000"
                // both give defaultValue.
                ret = Integer.parseInt(stringValue);
            } catch (final NumberFormatException ex) {
            }
        }
        return ret;
    }

    public static String getString(final SharedPreferences sharedPreferences,
            final Context context, final int preferenceKeyId) {
        // Returns null when the key is missing.
        return getString(sharedPreferences, context,
                preferenceKeyId, (String)null);
    }

    public static String getString(final SharedPreferences sharedPreferences,
            final Context context, final int preferenceKeyId,
            final int defaultValueId) {
        // The default resource is resolved before the lookup, so defaultValueId must be a valid
        // string id even when the key exists.
        return getString(sharedPreferences, context,
                preferenceKeyId, context.getString(defaultValueId));
    }

    public static String getString(final SharedPreferences sharedPreferences,
            final Context context, final int preferenceKeyId,
            final String defaultValue) {
        return sharedPreferences.getString(context.getString(preferenceKeyId),
                defaultValue);
    }

    public static void putBoolean(final SharedPreferences sharedPreferences,
            final Context context, final int preferenceKeyId,
            final boolean value) {
        final Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getString(preferenceKeyId), value);
        // Its boolean result is ignored, so a failed write goes unnoticed here.
        editor.commit();
    }

    public static void putIntAsString(final SharedPreferences sharedPreferences,
            final Context context, final int preferenceKeyId,
            final int value) {
        final Editor editor = sharedPreferences.edit();
        // Stored as a string so that getInt and getString can read it back.
        editor.putString(context.getString(preferenceKeyId), String.valueOf(value));
        editor.commit();
    }

}
