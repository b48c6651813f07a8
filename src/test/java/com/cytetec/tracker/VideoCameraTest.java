/*
 * Drives VideoCamera as the host does, and asserts what reaches the camera, the sensor manager and
 * the listeners. startCamera gives every test a previewing plug-in with a 60 degree camera and a
 * shadow gyroscope. stopCamera tears this down unless a test already did. Frames arrive through
 * the shadow camera's preview callback, and gyroscope samples through the shadow sensor manager.
 */
package com.cytetec.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Runs the plug-in as the Unity host does, with the device's side played by Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class VideoCameraTest {
    private final VideoCamera videoCamera = VideoCamera.instance();
    private ShadowSensorManager sensors;
    private Sensor gyroscope;
    private Camera camera;
    /**
     * Set by a test that has already destroyed and stopped the camera, so stopCamera does not run
     * the teardown a second time.
     */
    private boolean released;

    @Before
    public void startCamera() {
        Context context = RuntimeEnvironment.getApplication();
        Camera device = Camera.open();
        Camera.Parameters parameters = device.getParameters();
        parameters.set("vertical-view-angle", "60");
        device.setParameters(parameters);
        device.release();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);

        videoCamera.setContext(context);
        videoCamera.createCamera();
        videoCamera.startPreview();
        // Reflection reaches the Camera the plug-in opened, whose shadow the tests use to push
        // frames and to check release.
        camera = ReflectionHelpers.getField(ReflectionHelpers.getField(videoCamera, "cameraPreview"), "mCamera");
    }

    @After
    public void stopCamera() {
        if (!released) {
            videoCamera.destroy();
            videoCamera.stopPreview();
        }
    }

    /**
     * Builds 460,800 NV21 bytes where byte i is (7i + seed) mod 256. With seed 3, data[307200] is
     * 3 and data[307201] is 10, because 307,200 × 7 is a multiple of 256.
     */
    static byte[] nv21Frame(int seed) {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++)
            frame[i] = (byte) (i * 7 + seed);
        return frame;
    }

    @Test
    public void startsTheCameraWithFocalLengthPreviewAndGyro() {
        // Half the 480-pixel height over the tangent of half the 60 degree angle: 240 / tan(30°) ≈
        // 415.69.
        assertEquals(415.69, videoCamera.getAndroidFy(), 0.01);
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertTrue(shadowOf(camera).isPreviewing());
        // The single listener is the gyroscope registration made while the camera was starting.
        assertEquals(1, sensors.getListeners().size());
    }

    @Test
    public void sendsEachFramesPoseToThePoseListenersInOrder() {
        // 1 rad/s about x for 0.5 s
        for (long nanos : new long[] {1_000_000_000L, 1_500_000_000L})
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setTimestamp(nanos).setValues(new float[] {1, 0, 0}).build());
        List<String> calls = new ArrayList<>();
        List<JNICameraPose> poses = new ArrayList<>();
        ICameraPoseListener first = pose -> { calls.add("first"); poses.add(pose); };
        ICameraPoseListener second = pose -> { calls.add("second"); poses.add(pose); };
        videoCamera.registerPoseListener(first);
        videoCamera.registerPoseListener(second);
        // The list keeps registration order, which is also the order of the calls below.
        assertEquals(Arrays.asList(first, second), videoCamera.getposelisteners());
        byte[] frame = nv21Frame(0);

        shadowOf(camera).invokePreviewCallback(frame);
        videoCamera.unregisterPoseListener(first);
        shadowOf(camera).invokePreviewCallback(frame);
        videoCamera.unregisterPoseListener(second);

        assertEquals(Arrays.asList("first", "second", "second"), calls);
        // Both listeners receive the same pose object for a single frame.
        assertSame(poses.get(0), poses.get(1));
        JNICameraPose pose = poses.get(2);
        // For 0.5 rad, s ≈ 0.479 and c ≈ 0.878, so forward is (0, -0.479, 0.878), up is (0, 0.878,
        // 0.479) and the translation is zero.
        float s = (float) Math.sin(0.5), c = (float) Math.cos(0.5);
        assertArrayEquals(new float[] {0, -s, c, 0, c, s, 0, 0, 0},
                new float[] {pose.fx, pose.fy, pose.fz, pose.ux, pose.uy, pose.uz, pose.tx, pose.ty, pose.tz}, 1e-5f);
        assertEquals(0, pose.vertices.length);
        assertEquals(0, pose.triangles.length);
        assertEquals(1, pose.state);
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        // After the listeners run, the frame's own array goes back to the camera as its newest
        // callback buffer.
        assertSame(frame, buffers.get(buffers.size() - 1));
    }

    @Test
    public void splitsEachFrameIntoNv21Planes() {
        List<IVideoCameraListener.Frame> frames = new ArrayList<>();
        IVideoCameraListener listener = frames::add;
        videoCamera.registerFrameListener(listener);
        byte[] data = nv21Frame(3);

        shadowOf(camera).invokePreviewCallback(data);
        videoCamera.unregisterFrameListener(listener);
        // Sent after unregistering, so it must not add a second frame.
        shadowOf(camera).invokePreviewCallback(data);

        assertEquals(1, frames.size());
        IVideoCameraListener.Frame frame = frames.get(0);
        assertEquals(640, frame.width);
        assertEquals(480, frame.height);
        // The Y plane is the first 640 × 480 = 307,200 bytes, in order.
        assertArrayEquals(Arrays.copyOf(data, 307_200), frame.y);
        byte[] v = new byte[76_800], u = new byte[76_800];
        // Chroma pairs follow the Y plane, with V at even offsets and U at odd ones, 76,800 of
        // each.
        for (int k = 0; k < v.length; k++) {
            v[k] = data[307_200 + 2 * k];
            u[k] = data[307_201 + 2 * k];
        }
        assertArrayEquals(v, frame.v);
        assertArrayEquals(u, frame.u);
    }

    @Test
    public void releasesTheCameraAndGyroWhetherDestroyComesBeforeOrAfterStopPreview() {
        // destroy comes first here and second below. Both orders must leave the camera released
        // and the gyroscope unregistered.
        videoCamera.destroy();
        videoCamera.stopPreview();
        assertReleased();

        videoCamera.createCamera();
        videoCamera.startPreview();
        // createCamera opens a new Camera, so the field is read again to check that one's release.
        camera = ReflectionHelpers.getField(ReflectionHelpers.getField(videoCamera, "cameraPreview"), "mCamera");
        videoCamera.stopPreview();
        videoCamera.destroy();
        released = true;
        assertReleased();
    }

    private void assertReleased() {
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isReleased());
        assertFalse(shadow.isPreviewing());
        assertTrue(sensors.getListeners().isEmpty());
    }
}
