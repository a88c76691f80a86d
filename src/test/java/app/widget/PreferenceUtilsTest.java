/*
 * Checks how PreferenceUtils reads numbers stored as strings under the key named by
 * R.string.key_map_width, which the test also writes directly as "mapWidth".
 */
package app.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.cydevex.android.anchorwatch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

    @Test
    public void numbersStoredAsStrings() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int key = R.string.key_map_width;
        assertEquals(7, PreferenceUtils.getInt(prefs, app, key, 7));
        assertEquals(2.5, PreferenceUtils.getDouble(prefs, app, key, 2.5), 0);
        // An empty string counts as unset, so both readers fall back to their defaults.
        prefs.edit().putString("mapWidth", "").commit();
        assertEquals(7, PreferenceUtils.getInt(prefs, app, key, 7));
        assertEquals(2.5, PreferenceUtils.getDouble(prefs, app, key, 2.5), 0);
        prefs.edit().putString("mapWidth", "wide").commit();
        // Text that is not a number gives 0 from getInt without a default, while getDouble still
        // returns its default.
        assertEquals(0, PreferenceUtils.getInt(prefs, app, key));
        assertEquals(2.5, PreferenceUtils.getDouble(prefs, app, key, 2.5), 0);
        prefs.edit().putString("mapWidth", "1.5").commit();
        assertEquals(1.5, PreferenceUtils.getDouble(prefs, app, key, 2.5), 0);
        // The int is written as the string "150", so it reads back through getInt like any other
        // stored text.
        PreferenceUtils.putIntAsString(prefs, app, key, 150);
        assertEquals("150", prefs.getString("mapWidth", null));
        assertEquals(150, PreferenceUtils.getInt(prefs, app, key, 7));
    }
}
