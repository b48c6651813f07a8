/*
 * Runs the plug-in end to end as a host would, and prints what its listeners receive instead of
 * asserting. The device comes first: a camera whose parameters hold the view angle, then a shadow
 * gyroscope. The host then gives VideoCamera a context, registers listeners, creates the camera
 * and starts the preview. Each loop pass sends one gyroscope sample and one frame. Both listeners
 * are unregistered before destroy and stopPreview.
 */
package com.cytetec.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the Unity host that loads the plug-in, and the device under it, on Robolectric.
 * Run it with: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        // The device: camera 0 with a vertical view angle of 60 degrees, and a gyroscope.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Camera device = Camera.open();
        Camera.Parameters parameters = device.getParameters();
        parameters.set("vertical-view-angle", "60");
        device.setParameters(parameters);
        // Released so the plug-in can open camera 0 itself in createCamera, which picks up the
        // view angle set here.
        device.release();
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);

        // Unity: start the plug-in and listen to it.
        VideoCamera videoCamera = VideoCamera.instance();
        videoCamera.setContext(activity);
        ICameraPoseListener poseListener = pose -> System.out.printf(
                "pose: forward (%.3f, %.3f, %.3f) up (%.3f, %.3f, %.3f) translation (%.3f, %.3f, %.3f)"
                        + " state %d, %d vertices, %d triangles%n",
                pose.fx, pose.fy, pose.fz, pose.ux, pose.uy, pose.uz, pose.tx, pose.ty, pose.tz,
                pose.state, pose.vertices.length, pose.triangles.length);
        IVideoCameraListener frameListener = frame -> System.out.printf(
                "frame: %dx%d, planes Y %d, U %d, V %d bytes, first Y %d U %d V %d%n",
                frame.width, frame.height, frame.y.length, frame.u.length, frame.v.length,
                frame.y[0] & 0xff, frame.u[0] & 0xff, frame.v[0] & 0xff);
        videoCamera.registerPoseListener(poseListener);
        videoCamera.registerFrameListener(frameListener);
        videoCamera.createCamera();
        System.out.printf("focal length fy: %.2f pixels%n", videoCamera.getAndroidFy());
        videoCamera.startPreview();

        // The device turns about its y axis at 0.5 rad/s, a gyroscope sample and a frame each 0.2 s.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(videoCamera, "cameraPreview"), "mCamera");
        // The timestamps are 1.0, 1.2, 1.4 and 1.6 s, 0.2 s apart, so each interval at 0.5 rad/s
        // adds 0.1 rad.
        for (int i = 0; i < 4; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setTimestamp(1_000_000_000L + i * 200_000_000L).setValues(new float[] {0, 0.5f, 0}).build());
            // NV21 at 640x480 holds 307,200 Y bytes followed by 153,600 bytes of interleaved V and
            // U, 460,800 bytes in all.
            byte[] frame = new byte[640 * 480 * 3 / 2];
            // Across the four passes the Y bytes read 0, 16, 32 and 48.
            Arrays.fill(frame, (byte) (16 * i));
            // Rewrites the chroma half so the frame listener's first V is 160 + i and its first U
            // is 96 + i.
            for (int k = 640 * 480; k < frame.length; k += 2) {
                frame[k] = (byte) (160 + i); // V
                frame[k + 1] = (byte) (96 + i); // U
            }
            shadowOf(camera).invokePreviewCallback(frame);
        }

        videoCamera.unregisterPoseListener(poseListener);
        videoCamera.unregisterFrameListener(frameListener);
        // destroy comes before stopPreview here; VideoCameraTest shows the camera is released in
        // either order.
        videoCamera.destroy();
        videoCamera.stopPreview();
        System.out.println("camera released: " + shadowOf(camera).isReleased());
    }
}
