/*
 * Checks GyroRotation under Robolectric by feeding it shadow gyroscope samples and comparing its
 * orientation with an exact rotation matrix. A GyroRotation must be resumed before samples reach
 * it. The expected matrix comes from rotation, given the total angle and unit axis, then goes
 * through remapped with the display rotation the instance was built with.
 */
package com.cytetec.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GyroRotationTest {
    /**
     * Row-major 3x3. remapped leaves it unchanged for all four display rotations, so the pause
     * checks compare with it directly.
     */
    static final float[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    /** For display rotations 0..3, the remapped entry i is sign * sensorR[abs - 1] of REMAP[rotation][i]. */
    static final int[][] REMAP = {
            {1, -2, -3, -4, 5, 6, -7, 8, 9},
            {5, 4, 6, 2, 1, 3, 8, 7, 9},
            {1, -2, 3, -4, 5, -6, 7, -8, 9},
            {5, 4, -6, 2, 1, -3, -8, -7, 9}};

    private Context context;
    private Sensor gyroscope;
    private ShadowSensorManager sensors;

    /**
     * Runs before each test, so every GyroRotation built there finds a gyroscope registered with
     * the shadow sensor manager.
     */
    @Before
    public void addGyroscope() {
        context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);
    }

    /**
     * Sends one event to every listener registered at that moment, with the timestamp in
     * nanoseconds and the rate as the x, y, z values.
     */
    void sample(long nanos, float... rate) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setTimestamp(nanos).setValues(rate).build());
    }

    /** The rotation by angle about the unit axis, row-major (Rodrigues). */
    static float[] rotation(double angle, double... axis) {
        // The result is a rotation only when the axis has unit length, so callers divide by the
        // rate's norm first.
        double c = Math.cos(angle), s = Math.sin(angle), x = axis[0], y = axis[1], z = axis[2];
        return new float[] {
                (float) (c + x * x * (1 - c)), (float) (x * y * (1 - c) - z * s), (float) (x * z * (1 - c) + y * s),
                (float) (y * x * (1 - c) + z * s), (float) (c + y * y * (1 - c)), (float) (y * z * (1 - c) - x * s),
                (float) (z * x * (1 - c) - y * s), (float) (z * y * (1 - c) + x * s), (float) (c + z * z * (1 - c))};
    }

    /**
     * Each table entry k is between 1 and 9 in size and never 0, so abs(k) - 1 indexes r and
     * signum supplies the sign. For rotation 1, entry 0 is 5, so m[0] = r[4].
     */
    static float[] remapped(float[] r, int displayRotation) {
        float[] m = new float[9];
        for (int i = 0; i < 9; i++) {
            int k = REMAP[displayRotation][i];
            m[i] = Math.signum(k) * r[Math.abs(k) - 1];
        }
        return m;
    }

    @Test
    public void integratesGyroSamplesIntoTheDisplayRotatedOrientation() {
        GyroRotation[] gyros = new GyroRotation[4];
        for (int d = 0; d < 4; d++) {
            gyros[d] = new GyroRotation(context, d);
            gyros[d].onResume();
            assertTrue(sensors.hasListener(gyros[d], gyroscope));
        }

        // the first sample only starts an interval
        sample(1_000_000_000L, 1, 2, 3);
        for (int d = 0; d < 4; d++)
            assertArrayEquals(remapped(IDENTITY, d), gyros[d].getOrientation(), 1e-6f);

        // sqrt(14) rad/s about (1, 2, 3) for 0.25 s, in two steps
        sample(1_125_000_000L, 1, 2, 3);
        sample(1_250_000_000L, 1, 2, 3);
        double n = Math.sqrt(14);
        float[] turned = rotation(n * 0.25, 1 / n, 2 / n, 3 / n);
        for (int d = 0; d < 4; d++) {
            assertArrayEquals(remapped(turned, d), gyros[d].getOrientation(), 1e-5f);
            // getOrientation leaves the rotation in place, getOrientationTest3 resets it
            assertArrayEquals(remapped(turned, d), gyros[d].getOrientationTest3(), 1e-5f);
            assertArrayEquals(remapped(IDENTITY, d), gyros[d].getOrientation(), 1e-6f);
        }

        // onPause resets and unregisters; the next onResume starts a new interval
        GyroRotation gyro = gyros[0];
        // Over 0.25 s at 2 rad/s, gyro 0 turns 0.5 rad about z, but onPause then resets it to
        // identity.
        sample(1_500_000_000L, 0, 0, 2);
        gyro.onPause();
        assertArrayEquals(IDENTITY, gyro.getOrientation(), 1e-6f);
        assertFalse(sensors.hasListener(gyro));
        sample(1_750_000_000L, 0, 0, 2);
        assertArrayEquals(IDENTITY, gyro.getOrientation(), 1e-6f);
        gyro.onResume();
        // Gyro 0 last received a sample at 1.5 s. Measuring from there would give 7.5 s at 2
        // rad/s, or 15 rad, so identity shows the interval started over.
        sample(9_000_000_000L, 0, 0, 2);
        assertArrayEquals(IDENTITY, gyro.getOrientation(), 1e-6f);
    }
}
