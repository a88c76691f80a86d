/*
 * Derives device heading, pitch and roll from accelerometer and magnetometer readings, and reports
 * them in degrees to a CompassListener. Each sensor event stores the latest reading of its type.
 * Once both kinds exist, SensorManager turns them into a rotation matrix and orientation angles,
 * and each angle goes into its own 15-sample circular average. updateOrientation then remaps the
 * averages for the current display rotation before setBearing and setPitchRoll notify the
 * listener. start registers this object for both sensors, stop removes it, and everything else
 * runs from sensor callbacks.
 */
package net.cydevex.android.anchorwatch;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayDeque;

public class Compass implements SensorEventListener {

    private SensorManager sensorManager;
    private WindowManager windowManager;
    /**
     * Last bearing handed to the listener, in degrees from 0 up to 360.
     */
    private float bearing;
    private float pitch;
    private float roll;
    private CompassListener listener;

    private AngleAverager bearingFilter;
    private AngleAverager pitchFilter;
    private AngleAverager rollFilter;

    /**
     * Latest raw reading of each sensor, held as the event's own array; both must be non-null
     * before any orientation is computed.
     */
    float[] accelerometerValues, magnetometerValues;

    public Compass(SensorManager sensorManager, WindowManager windowManager, CompassListener listener) {
        this.sensorManager = sensorManager;
        this.windowManager = windowManager;
        this.listener = listener;

        this.bearingFilter = new AngleAverager();
        this.pitchFilter = new AngleAverager();
        this.rollFilter = new AngleAverager();
    }

    /**
     * With A 10 and B 350: -340 % 360 = -340, plus 540 gives 200, then 200 − 180 = 20. Swapping
     * them gives -20. The added 360 turns a negative first remainder positive before the second
     * modulo.
     */
    public static float angleDifference(float angleA, float angleB) {
        // difference angleA - angleB normalized to [-180, 180)
        return ((angleA - angleB) % 360.0f + 360.0f + 180.0f) % 360.0f - 180.0f;
    }

    /**
     * The averages come back in radians from the filters and are turned into degrees before the
     * display remap.
     */
    private void updateOrientation() {

        if (Log.isLoggable("Compass", Log.VERBOSE))
            Log.v("Compass", "handle()");

        float newBearing = (float) Math.toDegrees(this.bearingFilter.average());
        float newPitch = (float) Math.toDegrees(this.pitchFilter.average());
        float newRoll = (float) Math.toDegrees(this.rollFilter.average());

        // maps screen portrait orientation to compass orientation
        float r = newRoll;
        Display display = this.windowManager.getDefaultDisplay();
        // ROTATION_0 has no case and leaves all three values unchanged; each other rotation adds
        // its angle to the bearing and swaps or negates pitch and roll to match the turned screen.
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                newBearing += 90.0f;
                newRoll = newPitch * -1.0f;
                newPitch = r;
                break;
            case Surface.ROTATION_180:
                newBearing += 180.0f;
                newPitch *= -1.0f;
                newRoll *= -1.0f;
                break;
            case Surface.ROTATION_270:
                newBearing += 270.0f;
                newRoll = newPitch;
                newPitch = r * -1.0f;
                break;
        }

        // The averaged bearing lies in -180..180 and at most 270 is added, so one added 360 makes
        // it non-negative before the modulo: -170 becomes 190, and -170 + 270 stays 100.
        newBearing = (newBearing + 360.0f) % 360.0f;

        if (Log.isLoggable("Compass", Log.VERBOSE)) {
            Log.v("Compass", "handle(...) azimut: " + newBearing);
            Log.v("Compass", "handle(...) pitch:  " + newPitch);
            Log.v("Compass", "handle(...) roll:   " + newRoll);
        }


        setBearing(newBearing);
        setPitchRoll(newPitch, newRoll);
    }

    /**
     * With minChange at 0, any finite difference, including none, passes, so the bearing is stored
     * and the listener is called on every update.
     */
    private void setBearing(float heading) {
        if (Log.isLoggable("Compass", Log.VERBOSE))
            Log.v("Compass", "setBearing(bearing: " + heading + ")");

        float compassChange = angleDifference(this.bearing, heading);
        float minChange = 0.0f;

        // only accept changes big enough
        if (Math.abs(compassChange) >= minChange) {
            // 0 to 359
            this.bearing = heading;
            if (Log.isLoggable("Compass", Log.VERBOSE))
                Log.v("Compass", "setBearing(...) bearing: " + heading);
            if (this.listener != null) {
                this.listener.onBearingChanged(this.bearing);
            }
        }
    }

    /**
     * If either angle passes the threshold, both are stored together and the listener is called
     * once.
     */
    private void setPitchRoll(float newPitch, float newRoll) {
        if (Log.isLoggable("Compass", Log.VERBOSE))
            Log.v("Compass", "setPitchRoll(pitch: " + newPitch + ", roll: " + newRoll + ")");

        float minChange = 0.0f;
        float pitchChange = angleDifference(this.pitch, newPitch);
        float rollChange = angleDifference(this.roll, newRoll);

        // only accept  changes big enough
        if (Math.abs(pitchChange) >= minChange || Math.abs(rollChange) >= minChange) {
            this.pitch = newPitch;
            this.roll = newRoll;
            if (Log.isLoggable("Compass", Log.VERBOSE)) {
                Log.v("Compass", "setPitchRoll(...) pitch: " + newPitch);
                Log.v("Compass", "setPitchRoll(...) roll:  " + newRoll);
            }
            if (this.listener != null) {
                this.listener.onPitchRollChanged(this.pitch, this.roll);
            }
        }
    }

    /**
     * Both sensors feed this same listener at the UI delay rate; stop removes both in a single
     * unregisterListener call.
     */
    public void start() {
        if (Log.isLoggable("Compass", Log.VERBOSE))
            Log.v("Compass", "start()");
        Sensor acc = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        this.sensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI);
        this.sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (Log.isLoggable("Compass", Log.VERBOSE))
            Log.v("Compass", "stop()");
        this.sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * An event from either sensor triggers a full recompute, paired with the newest stored reading
     * of the other sensor.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (Log.isLoggable("Compass", Log.VERBOSE))
            Log.v("Compass", "onSensorChanged(event: " + event + ")");

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            this.accelerometerValues = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            this.magnetometerValues = event.values;
        }

        float[] inclinationMatrix = null;
        if (this.accelerometerValues != null && this.magnetometerValues != null) {
            inclinationMatrix = new float[9];
            float[] rotationMatrix = new float[9];
            // When getRotationMatrix returns false, no sample is added and the listener is not
            // called for this event.
            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, this.accelerometerValues, this.magnetometerValues)) {
                float[] orientationValues = new float[3];
                SensorManager.getOrientation(rotationMatrix, orientationValues);

                float azimuth = orientationValues[0];
                float pitch = orientationValues[1];
                float roll = orientationValues[2];

                if (Log.isLoggable("Compass", Log.VERBOSE)) {
                    Log.v("Compass", "onSensorChanged(...) azimut: " + azimuth);
                    Log.v("Compass", "onSensorChanged(...) pitch:  " + pitch);
                    Log.v("Compass", "onSensorChanged(...) roll:   " + roll);
                }

                this.bearingFilter.addSample(azimuth);
                this.pitchFilter.addSample(pitch);
                this.rollFilter.addSample(roll);

                updateOrientation();
            }
        }
    }

    public interface CompassListener {
        void onBearingChanged(float bearing);

        void onPitchRollChanged(float pitch, float roll);
    }

    /**
     * Averages angles as unit vectors so that wraparound does not distort the result: samples at
     * 359° and 1°, in radians, average to 0°, where a plain mean would give 180°. It keeps running
     * sums of sine and cosine over the last 15 samples.
     */
    public class AngleAverager {
        private ArrayDeque<Float> samples;
        private float sumCos;
        private float sumSin;
        private final int windowSize;

        public AngleAverager() {
            this.windowSize = 15;
            this.samples = new ArrayDeque<>();
        }

        public void addSample(float angle) {
            this.sumSin += (float) Math.sin(angle);
            this.sumCos += (float) Math.cos(angle);
            this.samples.add(angle);
            // When a 16th sample arrives, the oldest one's sine and cosine are subtracted, so the
            // sums cover exactly the queued samples.
            if (this.samples.size() > this.windowSize) {
                float oldest = this.samples.poll();
                this.sumSin = (float) (this.sumSin - Math.sin(oldest));
                this.sumCos = (float) (this.sumCos - Math.cos(oldest));
            }
        }

        /**
         * Returns radians in -π..π. In this class it is only called after addSample, so n is at
         * least 1, and dividing both sums by the same n leaves the angle from atan2 unchanged.
         */
        public float average() {
            int n = this.samples.size();
            return (float) Math.atan2(this.sumSin / n, this.sumCos / n);
        }
    }
}
