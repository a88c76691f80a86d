/*
 * Tests Compass's angle arithmetic, its circular averaging and the readings it reports from
 * accelerometer and magnetometer events. The reading test registers shadow sensors and builds a
 * new Compass for each of the four screen rotations. It then sends fixed gravity and field
 * vectors, checking that a reading comes only once both sensors have reported and that a free-fall
 * reading is dropped. A shared seen array records the last bearing, pitch and roll, and counts
 * bearing callbacks.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    @Test
    public void angleDifferenceIsNormalizedToTheShortWay() {
        // The result is the first angle minus the second, folded into −180 to 180, with 180 itself
        // mapped to −180. So 10 − 350 = −340 becomes 20, and −30 − 390 = −420 becomes −60.
        assertEquals(20, Compass.angleDifference(10, 350), 1e-4);
        assertEquals(-20, Compass.angleDifference(350, 10), 1e-4);
        assertEquals(-180, Compass.angleDifference(180, 0), 1e-4);
        assertEquals(-60, Compass.angleDifference(-30, 390), 1e-4);
    }

    @Test
    public void averagerAveragesOnTheCircleOverTheLastFifteenSamples() {
        // AngleAverager is an inner class and needs a Compass instance. With null arguments, this
        // Compass is only constructed, never started.
        Compass compass = new Compass(null, null, null);
        Compass.AngleAverager acrossPi = compass.new AngleAverager();
        // On the circle, 179° and −179° average to ±180°, where a plain mean would give 0.
        acrossPi.addSample((float) Math.toRadians(179));
        acrossPi.addSample((float) Math.toRadians(-179));
        assertEquals(Math.PI, Math.abs(acrossPi.average()), 1e-4);

        Compass.AngleAverager window = compass.new AngleAverager();
        // This sends 30 samples, −1 for the first 15 and 1 for the last 15. Only the last 15
        // count, so the average is exactly 1.
        for (int i = 0; i < 30; i++) {
            window.addSample(i < 15 ? -1 : 1);
        }
        assertEquals(1, window.average(), 1e-4);
    }

    @Test
    public void readingsGiveBearingPitchAndRollForEachScreenRotation() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // Slots 0 to 2 hold bearing, pitch and roll, and slot 3 counts bearing callbacks.
        final float[] seen = new float[4];
        Compass.CompassListener listener = new Compass.CompassListener() {
            public void onBearingChanged(float bearing) {
                seen[0] = bearing;
                seen[3]++;
            }

            public void onPitchRollChanged(float pitch, float roll) {
                seen[1] = pitch;
                seen[2] = roll;
            }
        };
        // Heading 125, pitch -30, roll 30 with the screen upright; then the screen turned by 90, 180, 270.
        float[][] expected = { { 124.98f, -30.02f, 30f }, { 214.98f, 30f, 30.02f }, { 304.98f, 30.02f, -30f },
                { 34.98f, -30f, -30.02f } };
        for (int rotation = 0; rotation < 4; rotation++) {
            // Each quarter turn of the screen adds 90 to the bearing, from 124.98 to 214.98 and so
            // on. It also swaps or negates pitch and roll, as in the table above.
            shadowOf(windows.getDefaultDisplay()).setRotation(rotation);
            Compass compass = new Compass(sensors, windows, listener);
            compass.start();
            // The count is reset after start() so that only this round's events are counted.
            seen[3] = 0;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { -4.25f, 4.91f, 7.36f }).build());
            // An accelerometer event alone reports nothing. The magnetometer event completes the
            // pair and gives exactly one bearing.
            assertEquals(0, seen[3], 0);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setValues(new float[] { -8.26f, -34.9f, -34.84f }).build());
            assertEquals(1, seen[3], 0);
            for (int i = 0; i < 3; i++) {
                assertEquals(expected[rotation][i], seen[i], 0.01);
            }
            // Free fall: no rotation matrix, the reading is dropped.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { 0, 0, 0 }).build());
            assertEquals(1, seen[3], 0);
            // stop() ends this round before the next rotation builds another Compass.
            compass.stop();
        }
    }
}
