/*
 * Checks when AnchorModel reports the boat outside its allowed area and when that turns into an
 * alarm, first on a bare model and then through the running AnchorService. The bare model's
 * listener counts onAlarm calls in alarms. boat() moves the last location, so each assertion reads
 * isDriftRadiusExceeded right after a fix. The service test feeds GPS fixes through AppHost and
 * advances the main looper to find how long the boat must stay outside before notification 13
 * appears.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnchorModelAlarmTest {

    /**
     * Only onAlarm increments this; alarmNeedsEnabledDroppedAndExceeded reads it to count the
     * alarms raised by later fixes.
     */
    private int alarms;

    private final AnchorModel model = new AnchorModel(new AnchorModel.ModelListener() {
        @Override
        public void onChanged(AnchorModel m, ModelChange change) {
        }

        @Override
        public void onAlarm(AnchorModel m) {
            alarms++;
        }
    });

    /** Puts the boat the given metres from the anchor (54 N, 10 E) in the given direction. */
    private boolean boat(int bearing, double metres) {
        // One degree of latitude is taken as 111200 m, and a degree of longitude is shorter by cos
        // 54°. So boat(0, 50) lands about 0.00045° north of the anchor.
        double b = Math.toRadians(bearing);
        model.setLastLocation(new GeoLocation(54 + metres * Math.cos(b) / 111200,
                10 + metres * Math.sin(b) / (111200 * Math.cos(Math.toRadians(54)))));
        return model.isDriftRadiusExceeded();
    }

    @Test
    public void driftRadiusAppliesInArcAndSmallRadiusOutside() {
        model.setAnchorLocation(new GeoLocation(54, 10));
        model.setDriftRadius(40);
        model.setDriftRadiusSmall(20);
        // No boat fix has been set yet, so nothing can be exceeded.
        assertFalse(model.isDriftRadiusExceeded());
        // Before any arc is set, the 40 m radius holds in every direction: 30 m is inside and 50 m
        // is outside.
        assertFalse(boat(200, 30));
        assertTrue(boat(200, 50));
        // Between 90 and 180 the 40 m radius applies. Any other bearing is held to the 20 m small
        // radius, so 30 m at 270 is too far.
        model.setDriftFrom(90);
        model.setDriftTo(180);
        assertFalse(boat(135, 30));
        assertTrue(boat(270, 30));
        // An arc from 300 to 60 wraps through north, so bearings 20 and 330 both fall inside it.
        model.setDriftFrom(300);
        model.setDriftTo(60);
        assertFalse(boat(20, 30));
        assertFalse(boat(330, 30));
        assertTrue(boat(200, 30));
        // A small radius of 0 drops the outside limit. The assertion shows 100 m at 200, beyond
        // both radii, still counts as not exceeded.
        model.setDriftRadiusSmall(0);
        assertFalse(boat(200, 100));
    }

    @Test
    public void alarmNeedsEnabledDroppedAndExceeded() {
        model.setAnchorLocation(new GeoLocation(54, 10));
        model.setDriftRadius(40);
        assertTrue(boat(0, 50));
        model.setAlarmEnabled(true);
        assertFalse(model.hasAlarm());
        // hasAlarm turns true only with the alarm enabled, the anchor dropped and the boat
        // outside. setDrop itself fires no onAlarm; each later fix does.
        model.setDrop(true);
        assertTrue(model.hasAlarm());
        assertEquals(0, alarms);
        boat(0, 60);
        boat(0, 70);
        assertEquals(2, alarms);
        // With the alarm disabled again, a fix even further out adds no alarm.
        model.setAlarmEnabled(false);
        boat(0, 80);
        assertEquals(2, alarms);
    }

    @Test
    public void serviceAlarmsAfterThresholdOutside() {
        AppHost.grantPermissions();
        AnchorModel anchor = AppHost.createService().get().getAnchor();
        anchor.setAnchorLocation(new GeoLocation(54.32, 10.14));
        anchor.setDriftRadius(40);
        anchor.setAlarmEnabled(true);
        anchor.setDrop(true);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 0.0005° north is about 56 m, outside the 40 m radius; 54.3202 is about 22 m, inside.
        // Each fix first idles 2 s, so the boat is outside for 27 + 2 = 29 s before it comes back,
        // which is too short for an alarm.
        AppHost.fix(54.3205, 10.14, 5);
        ShadowLooper.idleMainLooper(27, TimeUnit.SECONDS);
        AppHost.fix(54.3202, 10.14, 5);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(shadowOf(notifications).getNotification(13));
        AppHost.fix(54.3205, 10.14, 5);
        // Outside again: after 29 s there is still no notification, and the 30th second brings it.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertNull(shadowOf(notifications).getNotification(13));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(shadowOf(notifications).getNotification(13));
    }
}
