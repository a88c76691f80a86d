/*
 * Writes shared preferences through put and checks that the main screen, the AnchorService already
 * running and the settings screen all follow the new values without a restart. Covered are the
 * length and map units, map width, chain length and freeboard conversion, and the coordinate
 * format. Also covered are the compass and map switches, the GPS interval and accuracy, recording,
 * SMS, the alarm delay, and the list entries offered for each unit.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainScreenFollowsSettings() {
        AppHost.grantPermissions();
        AnchorModel model = AppHost.createService().get().getAnchor();
        MainAdActivity activity = Robolectric.buildActivity(MainAdActivity.class).setup().get();
        AppHost.fix(54.3215, 10.1425, 5);
        AnchorView anchorView = activity.findViewById(R.id.anchorView);
        MapView mapView = activity.findViewById(R.id.map0);
        put("unitLength", "imperial");
        put("unitMap", "nauticalMiles");
        // Switching to imperial redraws the GPS status, and 5 m accuracy is shown as 5 / 0.3048 ≈
        // 16.4 ft.
        assertEquals("GPS started (accuracy 16.4 ft)", text(activity, R.id.gpsStatus));
        assertEquals(DistanceUnits.DistanceUnit.NM, anchorView.getMeasureUnit());
        // The map width is 50 until mapWidth is set, and it follows the new value at once.
        assertEquals(50, anchorView.getMapWidth());
        put("mapWidth", "200");
        assertEquals(200, anchorView.getMapWidth());
        put("chainLength", "100");
        put("freeboard", "3.0");
        // The chain and freeboard strings are read in the current length unit, imperial here: 100
        // ft is 30.48 m and 3.0 ft is 0.9144 m.
        assertEquals(30.48, model.getChainLength(), 1e-4);
        assertEquals(0.9144, model.getFreeboard(), 1e-4);
        put("coordinateFormat", "D");
        // The D format is applied at once to the fix already shown.
        assertEquals("54.3215° N 010.1425° E", text(activity, R.id.lastLocation));
        put("showCompass", true);
        // Enabling the compass registers a Compass as the first SensorManager listener.
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).getListeners().get(0) instanceof Compass);
        put("offline", true);
        put("showMap", true);
        // With offline on, enabling the map activates the map view and shows a toast saying no
        // tiles are downloaded.
        assertTrue(mapView.isActivated());
        assertEquals("Offline: no map tiles are downloaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceFollowsSettings() {
        AppHost.grantPermissions();
        AnchorService service = AppHost.createService().get();
        LocationRecorder recorder = service.getLocationRecorder();
        put("gpsUpdateInterval", "1500");
        put("gpsMaxAccuracy", "10");
        // The first GPS location request carries the new 1500 ms interval.
        assertEquals(1500, shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        AppHost.fix(54.32, 10.14, 5);
        AppHost.fix(54.3202, 10.14, 20);
        // With a maximum accuracy of 10, the fix with accuracy 20 is ignored and the last fix
        // keeps accuracy 5.
        assertEquals(5, recorder.getLastFix().getAccuracy(), 0);
        put("recordingService", false);
        AppHost.fix(54.3204, 10.14, 5);
        assertEquals(54.3204, recorder.getLastFix().getLatitude(), 0);
        // With recording off, the new fix still becomes the last fix, but the stored list holds a
        // single entry.
        assertEquals(1, recorder.getFixes().size());

        put("alarmSmsEnabled", true);
        put("alarmSmsPhoneNumber", "+491701234567");
        put("alarmTimeThreshold", "45");
        put("coordinateFormat", "D");
        AnchorModel model = service.getAnchor();
        // The model reads the SMS settings live: enabling gives the number, and disabling switches
        // it off again.
        assertTrue(model.isSmsEnabled());
        assertEquals("+491701234567", model.getSmsNumber());
        put("alarmSmsEnabled", false);
        assertFalse(model.isSmsEnabled());
        model.setAnchorLocation(new GeoLocation(54.3204, 10.14));
        model.setDriftRadius(20);
        model.setDrop(true);
        model.setAlarmEnabled(true);
        // The anchor at 54.3204 with a 20 m drift radius is dropped and armed, and the fix at
        // 54.33 is about 1 km away, outside the radius.
        AppHost.fix(54.33, 10.14, 5);
        ShadowLooper.idleMainLooper(44, TimeUnit.SECONDS);
        // With a 45 threshold no alarm activity has started after 44 s, and the next second starts
        // it.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent alarm = shadowOf(app).getNextStartedActivity();
        // The alarm intent carries the latitude in the D format set earlier.
        assertEquals("54.33° N", alarm.getStringExtra("latitudePositionString"));
    }

    @Test
    public void listsFollowUnits() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        // Each list is checked by its first and last label and value.
        assertList(activity, "mapWidth", "20 m", "1 km", "20", "1000");
        assertList(activity, "chainLength", "10 m", "100 m", "10", "100");
        assertList(activity, "freeboard", "50 cm", "3 m", "0.5", "3.0");
        // Sent to the background and back: unit changes still rebuild the lists.
        controller.pause().stop().restart().start().resume();
        put("unitMap", "nauticalMiles");
        put("unitLength", "imperial");
        // Under nautical miles the map values stay 20 and 1000, and only the labels change to
        // fathoms and nautical miles.
        assertList(activity, "mapWidth", "20 fm", "1 nm", "20", "1000");
        // Imperial values are in feet even when a label uses yards or inches: 100 yd is 300 and 12
        // in is 1.0.
        assertList(activity, "chainLength", "30 ft", "100 yd", "30", "300");
        assertList(activity, "freeboard", "12 in", "10 ft", "1.0", "10.0");
    }

    private static void assertList(SettingsActivity activity, String key, String firstEntry, String lastEntry,
            String firstValue, String lastValue) {
        ListPreference list = (ListPreference) activity.fragment.findPreference(key);
        CharSequence[] entries = list.getEntries();
        CharSequence[] values = list.getEntryValues();
        // All four strings are compared in one array, so a failure shows every mismatch together.
        assertArrayEquals(new String[] {firstEntry, lastEntry, firstValue, lastValue}, new String[] {
                entries[0].toString(), entries[entries.length - 1].toString(), values[0].toString(),
                values[values.length - 1].toString()});
    }

    /**
     * The tests assert straight after put without idling, so they rely on commit notifying the
     * preference listeners before it returns.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Only Boolean and String values are written; anything else is cast to String.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    private static String text(MainAdActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
