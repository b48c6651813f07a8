/*
 * Integrates gyroscope angular rates into a running 3x3 rotation matrix and hands it out remapped
 * for the screen rotation. onResume registers for gyroscope events at the fastest rate and resets
 * the matrix to identity. Each event then goes through onSensorChanged to updateRotationMatrix,
 * which turns the rate over the time since the previous event into a small rotation and
 * right-multiplies it into sensorR. getOrientation reads sensorR without changing it, while
 * getOrientationTest3 reads it and then resets it, so its results are per-interval rotations.
 * onPause resets the matrix and unregisters.
 */
package com.cytetec.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class GyroRotation  implements SensorEventListener {
    /**
     * Converts sensor event timestamps, given in nanoseconds, to seconds: a 10,000,000 ns gap
     * becomes 0.01 s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * Threshold on the angular speed in rad/s below which the rate vector is not normalized, so
     * the axis is never divided by a value at or near zero.
     */
    private static final float EPSILON = 0.000000001f;
    private static final int SENSOR_DELAY_MICROS = 10*1000;

    private Context context;
    private SensorManager mSensorManager;

    /**
     * Null when the device has no gyroscope; registration and integration are then skipped, and
     * sensorR is changed only by the resets in onPause and getOrientationTest3.
     */
    private Sensor mSensor;

    // delta rotation quaternion from gyro
    private float[] deltaRotationVector = new float[4];

    // rotation matrix from gyro data
    float[] deltaRotationMatrix = new float[9];

    // accumulated rotation matrix, starts as identity
    private float[] sensorR = new float[9];

    /**
     * Timestamps of the current and previous gyroscope events in ns; an old value of 0 means no
     * interval has started yet.
     */
    private long timeStampGyroscope = 0;
    private long timeStampGyroscopeOld = 0;
    /**
     * Length of the current integration interval in seconds.
     */
    private float dT = 0;

    /**
     * One of 0, 90, 180 or 270; chooses the axis remap in getOrientation and getOrientationTest3.
     */
    private int displayRotationDegree;

    public GyroRotation(Context context, int displayOrientation) {
        this.context = context;
        // getDefaultSensor returns null when there is no gyroscope, which the null checks on
        // mSensor rely on.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Determine the display current rotation and correct the rotation matrix
        switch (displayOrientation) {
            case Surface.ROTATION_0:
                displayRotationDegree = 0;
                break;
            case Surface.ROTATION_90:
                displayRotationDegree = 90;
                break;
            case Surface.ROTATION_180:
                displayRotationDegree = 180;
                break;
            case Surface.ROTATION_270:
                displayRotationDegree = 270;
                break;
            // Any value other than the four Surface constants falls back to 0, which selects the
            // default remap.
            default:
                displayRotationDegree = 0;
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Resets the accumulated rotation to identity even when there is no gyroscope, then stops
     * event delivery.
     */
    public void onPause() {

        sensorR[0] = 1.0f;
        sensorR[1] = 0.0f;
        sensorR[2] = 0.0f;
        sensorR[3] = 0.0f;
        sensorR[4] = 1.0f;
        sensorR[5] = 0.0f;
        sensorR[6] = 0.0f;
        sensorR[7] = 0.0f;
        sensorR[8] = 1.0f;

        // unregister sensor listeners to prevent the activity from draining the device's battery.
        if (mSensor != null) {
            mSensorManager.unregisterListener(this);
        }
    }


    public void onResume() {
        // for the system's orientation sensor registered listeners
        if (mSensor != null) {
            // The interval is measured from event timestamps, so the integration does not depend
            // on the rate the system actually delivers at.
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);

            // start a new integration interval
            timeStampGyroscopeOld = 0;

            // initialize rotation maps
            sensorR[0] = 1.0f;
            sensorR[1] = 0.0f;
            sensorR[2] = 0.0f;
            sensorR[3] = 0.0f;
            sensorR[4] = 1.0f;
            sensorR[5] = 0.0f;
            sensorR[6] = 0.0f;
            sensorR[7] = 0.0f;
            sensorR[8] = 1.0f;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(mSensor == null)
            return;

        // Only gyroscope events are integrated; the timestamp is stored in the field first because
        // updateRotationMatrix reads it from there.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            timeStampGyroscope = event.timestamp;

            updateRotationMatrix(event.values);
        }
    }

    private void updateRotationMatrix(float[] vGyroscope) {
        if(mSensor == null)
            return;

        // first sample: no interval to integrate over yet
        if (timeStampGyroscopeOld == 0) {
            // Also runs on the first event after onResume, which set the old stamp to 0, so the
            // time spent paused is never integrated.
            timeStampGyroscopeOld = timeStampGyroscope;
            return;
        }

        // Example: stamps 1,000,000,000 and 1,010,000,000 ns give dT = 10,000,000 × 1e-9 = 0.01 s.
        dT = (timeStampGyroscope - timeStampGyroscopeOld) * NS2S;

        // Advanced before integrating so the next event measures its interval from this one.
        timeStampGyroscopeOld = timeStampGyroscope;


        // --- Sensor coordinate system defined as:
        // x (right), y(down), z(into screen)
        float wx = vGyroscope[0];
        float wy = vGyroscope[1];
        float wz = vGyroscope[2];

        // Calculate the angular speed of the sample
        float omegaMagnitude = (float)Math.sqrt(Math.pow(wx, 2.0f) + Math.pow(wy, 2.0f) + Math.pow(wz, 2.0f));

        // Normalize the rotation vector if it's big enough to get the axis
        if (omegaMagnitude > EPSILON) {
            // Example: rates (0, 0, 2) rad/s give a magnitude of 2 and the unit axis (0, 0, 1);
            // below EPSILON the raw values are kept, and their product with the sine of a
            // near-zero angle is near zero anyway.
            wx /= omegaMagnitude;
            wy /= omegaMagnitude;
            wz /= omegaMagnitude;
        }

        // Calculate the rotation angle
        float thetaOverTwo = omegaMagnitude * dT / 2.0f;

        // Create the delta rotation quaternion
        float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
        // The quaternion (sin(θ/2)·axis, cos(θ/2)) is a rotation by θ = |ω|·dT about the axis;
        // with 2 rad/s and dT = 0.01 s, θ/2 = 0.01 rad, giving about (0, 0, 0.01, 0.99995).
        float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
        deltaRotationVector[0] = sinThetaOverTwo * wx;
        deltaRotationVector[1] = sinThetaOverTwo * wy;
        deltaRotationVector[2] = sinThetaOverTwo * wz;
        // The scalar part goes last because getRotationMatrixFromVector reads a four-element
        // vector as x, y, z, w.
        deltaRotationVector[3] = cosThetaOverTwo;

        // --- Get Delta Rotation Matrix
        // x (right), y(down), z(into screen)
        SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, deltaRotationVector);

        // --- Update Rotation Matrix
        multiplyByDeltaMatrix(deltaRotationMatrix);
    }

    /**
     * Replaces sensorR with sensorR × matrixDelta, both 3x3 row-major, so each increment is
     * applied on the right, in the device's current frame. Results go to a temporary array first
     * because every element of a row reads all three old entries of that row, and writing in place
     * would feed updated values into the rest of the row.
     */
    private void multiplyByDeltaMatrix(float[] matrixDelta)
    {
        float tempSensorR[] = new float[9];
        tempSensorR[0] = sensorR[0] * matrixDelta[0] + sensorR[1] * matrixDelta[3] + sensorR[2] * matrixDelta[6];
        tempSensorR[1] = sensorR[0] * matrixDelta[1] + sensorR[1] * matrixDelta[4] + sensorR[2] * matrixDelta[7];
        tempSensorR[2] = sensorR[0] * matrixDelta[2] + sensorR[1] * matrixDelta[5] + sensorR[2] * matrixDelta[8];
        tempSensorR[3] = sensorR[3] * matrixDelta[0] + sensorR[4] * matrixDelta[3] + sensorR[5] * matrixDelta[6];
        tempSensorR[4] = sensorR[3] * matrixDelta[1] + sensorR[4] * matrixDelta[4] + sensorR[5] * matrixDelta[7];
        tempSensorR[5] = sensorR[3] * matrixDelta[2] + sensorR[4] * matrixDelta[5] + sensorR[5] * matrixDelta[8];
        tempSensorR[6] = sensorR[6] * matrixDelta[0] + sensorR[7] * matrixDelta[3] + sensorR[8] * matrixDelta[6];
        tempSensorR[7] = sensorR[6] * matrixDelta[1] + sensorR[7] * matrixDelta[4] + sensorR[8] * matrixDelta[7];
        tempSensorR[8] = sensorR[6] * matrixDelta[2] + sensorR[7] * matrixDelta[5] + sensorR[8] * matrixDelta[8];

        // Update Rotation
        sensorR[0] = tempSensorR[0];
        sensorR[1] = tempSensorR[1];
        sensorR[2] = tempSensorR[2];
        sensorR[3] = tempSensorR[3];
        sensorR[4] = tempSensorR[4];
        sensorR[5] = tempSensorR[5];
        sensorR[6] = tempSensorR[6];
        sensorR[7] = tempSensorR[7];
        sensorR[8] = tempSensorR[8];
    }

    /*
        Get current rotation matrix with axes remapped for the display rotation
     */
    public float[] getOrientation() {
        // A new array on each call, so callers can keep the result while sensorR goes on changing.
        float[] mR = new float[9];

        // Each case conjugates sensorR by a fixed axis change. 90 swaps the first two rows and the
        // first two columns, and 270 does the same while also negating entries where exactly one
        // index is the third axis. 180 negates entries where exactly one index is the second axis,
        // and 0 negates them where exactly one index is the first. The diagonal is never negated,
        // so an identity sensorR comes back as identity.
        switch (displayRotationDegree) {
            case 90 : {
                mR[0] = sensorR[4];
                mR[1] = sensorR[3];
                mR[2] = sensorR[5];
                mR[3] = sensorR[1];
                mR[4] = sensorR[0];
                mR[5] = sensorR[2];
                mR[6] = sensorR[7];
                mR[7] = sensorR[6];
                mR[8] = sensorR[8];
            }
            break;
            case 270 : {
                mR[0] = sensorR[4];
                mR[1] = sensorR[3];
                mR[2] = -sensorR[5];
                mR[3] = sensorR[1];
                mR[4] = sensorR[0];
                mR[5] = -sensorR[2];
                mR[6] = -sensorR[7];
                mR[7] = -sensorR[6];
                mR[8] = sensorR[8];
            }
            break;
            case 180 : {
                mR[0] = sensorR[0];
                mR[1] = -sensorR[1];
                mR[2] = sensorR[2];
                mR[3] = -sensorR[3];
                mR[4] = sensorR[4];
                mR[5] = -sensorR[5];
                mR[6] = sensorR[6];
                mR[7] = -sensorR[7];
                mR[8] = sensorR[8];
            }
            break;
            default: {
                mR[0] = sensorR[0];
                mR[1] = -sensorR[1];
                mR[2] = -sensorR[2];
                mR[3] = -sensorR[3];
                mR[4] = sensorR[4];
                mR[5] = sensorR[5];
                mR[6] = -sensorR[6];
                mR[7] = sensorR[7];
                mR[8] = sensorR[8];
            }
        }

        return mR;
    }

    /*
        Get current rotation matrix with axes remapped for the display rotation,
        then reset the accumulated rotation to identity
     */
    public float[] getOrientationTest3() {
        float[] mR = new float[9];

        switch (displayRotationDegree) {
            case 90 : {
                mR[0] = sensorR[4];
                mR[1] = sensorR[3];
                mR[2] = sensorR[5];
                mR[3] = sensorR[1];
                mR[4] = sensorR[0];
                mR[5] = sensorR[2];
                mR[6] = sensorR[7];
                mR[7] = sensorR[6];
                mR[8] = sensorR[8];
            }
            break;
            case 270 : {
                mR[0] = sensorR[4];
                mR[1] = sensorR[3];
                mR[2] = -sensorR[5];
                mR[3] = sensorR[1];
                mR[4] = sensorR[0];
                mR[5] = -sensorR[2];
                mR[6] = -sensorR[7];
                mR[7] = -sensorR[6];
                mR[8] = sensorR[8];
            }
            break;
            case 180 : {
                mR[0] = sensorR[0];
                mR[1] = -sensorR[1];
                mR[2] = sensorR[2];
                mR[3] = -sensorR[3];
                mR[4] = sensorR[4];
                mR[5] = -sensorR[5];
                mR[6] = sensorR[6];
                mR[7] = -sensorR[7];
                mR[8] = sensorR[8];
            }
            break;
            default: {
                mR[0] = sensorR[0];
                mR[1] = -sensorR[1];
                mR[2] = -sensorR[2];
                mR[3] = -sensorR[3];
                mR[4] = sensorR[4];
                mR[5] = sensorR[5];
                mR[6] = -sensorR[6];
                mR[7] = sensorR[7];
                mR[8] = sensorR[8];
            }
        }


        // Reset after the copy, so the next call reports only the rotation integrated since this
        // one; calls to getOrientation in between do not disturb that.
        sensorR[0] = 1.0f;
        sensorR[1] = 0.0f;
        sensorR[2] = 0.0f;
        sensorR[3] = 0.0f;
        sensorR[4] = 1.0f;
        sensorR[5] = 0.0f;
        sensorR[6] = 0.0f;
        sensorR[7] = 0.0f;
        sensorR[8] = 1.0f;

        return mR;
    }
}
