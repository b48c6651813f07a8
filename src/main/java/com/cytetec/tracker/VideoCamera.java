/*
 * Opens the camera and streams 640x480 NV21 preview frames into native code together with a
 * gyroscope rotation matrix, then passes the results on. createCamera builds a CameraPreview,
 * whose constructor opens and configures the camera, starts its preview and sends the vertical
 * focal length to native code. startPreview then restarts the preview and starts gyro integration.
 * Each frame goes to sendVideoFrame, and the returned pose goes to every pose listener; when frame
 * listeners exist, the split Y, U and V planes go to each of them. One callback buffer is
 * re-queued after each frame while running is true, so stopPreview ends delivery.
 */
package com.cytetec.tracker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Process-wide singleton. It owns at most one CameraPreview, from createCamera until the next
 * createCamera replaces it.
 */
public class VideoCamera{
    public static MyNDK myNDK;
    private static final String TAG = "KATANA";

    private Context context;
    /**
     * Also set and cleared by CameraPreview; onPreviewFrame re-queues its buffer only while this
     * is true.
     */
    private boolean running = false;

    private ArrayList<ICameraPoseListener> poselisteners = new ArrayList<>();
    private ArrayList<IVideoCameraListener> framelisteners = new ArrayList<>();

    private static VideoCamera instance;
    private VideoCamera() {
        instance = this;
    }

    /**
     * Creates the object on the first call and returns that same object afterwards.
     */
    public static VideoCamera instance()
    {
        if(instance == null){
            instance = new VideoCamera();
        }
        return instance;
    }

    private CameraPreview cameraPreview;

    /**
     * Releases the camera; it may come before or after stopPreview.
     */
    public void destroy(){
        cameraPreview.destroy();
        myNDK = null;
    }

    public void registerPoseListener(ICameraPoseListener listener)
    {
        poselisteners.add(listener);
    }

    /**
     * Matches by reference and removes only the first match, so a listener added twice needs two
     * calls; an unknown listener is ignored.
     */
    public void unregisterPoseListener(ICameraPoseListener listener)
    {
        for(int i=0;i<poselisteners.size();i++)
        {
            if(poselisteners.get(i)==listener)
            {
                poselisteners.remove(i);
                return;
            }
        }
    }
    public ArrayList<ICameraPoseListener> getposelisteners()
    {
        // Returns the live list itself, so changes made through it affect which listeners
        // onPreviewFrame calls.
        return poselisteners;
    }


    public void registerFrameListener(IVideoCameraListener listener)
    {
        framelisteners.add(listener);
    }

    /**
     * Same matching rules as unregisterPoseListener.
     */
    public void unregisterFrameListener(IVideoCameraListener listener)
    {
        for(int i=0;i<framelisteners.size();i++)
        {
            if(framelisteners.get(i)==listener)
            {
                framelisteners.remove(i);
                return;
            }
        }
    }

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * setContext must be called first: CameraPreview reads context to find the display rotation.
     */
    public void createCamera(){
        running = true;

        // The camera is opened and its preview started during this construction, not in
        // startPreview.
        cameraPreview = new CameraPreview();
    }

    public void startPreview(){
        cameraPreview.startPreview();
    }

    /**
     * Stops the preview and the gyro; destroy can still release the camera after this.
     */
    public void stopPreview(){
        running = false;
        cameraPreview.stopPreview();
    }

    public double getAndroidFy(){
        // 0 when the camera failed to open, since android_fy is assigned only after a successful
        // open.
        return cameraPreview.getAndroidFy();
    }

    // ======================================================
    // Class using Android Camera Access
    private class CameraPreview implements Camera.PreviewCallback {
        private static final String TAG = "VIDEO_CAMERA";

        private Camera mCamera;
        private int width = 640;
        private int height = 480;
        private byte []frameBuffer;
        private double android_fy;

        /**
         * A separate instance from the static VideoCamera.myNDK; this one receives the frames and
         * the focal length.
         */
        private MyNDK myNDK;

        private SurfaceTexture mSurfaceTexture;

        private GyroRotation mGyroRotation;
        private int displayOrientation;

        public CameraPreview() {
            myNDK = new MyNDK();

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            // The texture only gives the camera a preview target through setPreviewTexture; frame
            // data arrives through the callback buffer.
            mSurfaceTexture = new SurfaceTexture(textures[0]);


            // NV21 uses 12 bits per pixel
            frameBuffer = new byte[width*height/8*12];

            // Create an instance of Camera
            Log.i(TAG, "Calling open CameraPreview");
            mCamera = getCameraInstance();
            Log.i(TAG, "Camera instance retrieved");

            if(mCamera !=null)
            {
                Camera.Parameters params = mCamera.getParameters();

                // Get Vertical FOV
                float vfov = params.getVerticalViewAngle();

                Log.i(TAG, "FOV = " + vfov);

                // Pinhole focal length in pixels from half the vertical angle: with a 45° field of
                // view, tan(22.5°) ≈ 0.414 and fy ≈ 240 / 0.414 ≈ 579.
                android_fy = (height*0.5) / Math.tan(vfov * Math.PI / 360);

                params.setPreviewFormat(ImageFormat.NV21);
                params.setPreviewSize(width,height);
                // A rejected parameter set is only logged, and construction carries on.
                try{
                    mCamera.setParameters(params);
                }
                catch(RuntimeException e){
                    Log.e(TAG, "Couldn't set camera Parameters");
                    e.printStackTrace();
                }
                Log.i(TAG, "Set params");


                try {
                    mCamera.setPreviewTexture(mSurfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Exactly one buffer of 640·480/8·12 = 460,800 bytes is queued, so at most one
                // frame is in flight; the camera drops frames while onPreviewFrame runs, and it
                // hands the buffer back at its end.
                mCamera.addCallbackBuffer(frameBuffer);
                mCamera.setPreviewCallbackWithBuffer(this);

                mCamera.startPreview();
                Log.i(TAG, "Start Camera Preview");
                // Sent only after a successful open and preview start.
                myNDK.setfyfromFOV((float) android_fy); // find a better way to be sure your camera was initialized
            }
            else
            {
                Log.e(TAG, "Camera (using Camera API1 is null");
            }

            // Determine Display Orientation
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Read only once here; the gyro remap keeps this rotation for the lifetime of this
            // preview.
            displayOrientation = display.getRotation();

            mGyroRotation = new GyroRotation(VideoCamera.this.context, displayOrientation);
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Log.i(TAG, "On Camera Frame");

            // Does not reset the gyro matrix, so this is the rotation accumulated since the last
            // reset.
            float gyroR[] = mGyroRotation.getOrientation();

            // The same pose object goes to every pose listener in turn, on the thread that
            // delivers preview callbacks.
            JNICameraPose pose = myNDK.sendVideoFrame(data, gyroR);

            for(ICameraPoseListener listener : poselisteners)
            {
                listener.onCameraPose(pose);
            }

            // send frame to observers
            if(framelisteners.size() > 0)
            {
                //Separate Y frame
                byte[] yBuffer;
                byte[] uBuffer;
                byte[] vBuffer;
                // With 640x480: ySize = 307,200 and uvSize = 76,800, and the interleaved chroma
                // spans offsets 307,200 to 460,800.
                int ySize = width * height;
                int startYindex = 0;
                int stopYIndex = ySize;

                int uvSize = ySize/4;

                //assuming NV21.
                int startUVIndex = stopYIndex;
                int stopUVIndex = ySize + (2*uvSize);

                yBuffer = Arrays.copyOfRange(data,startYindex, stopYIndex);
                uBuffer = new byte[uvSize];
                vBuffer = new byte[uvSize];
                int counter = 0;
                // NV21 stores chroma as V,U pairs, so even offsets fill V and odd ones fill U;
                // 153,600 bytes give 76,800 of each.
                for(int i = startUVIndex; i< stopUVIndex; i += 2)
                {
                    vBuffer [counter] = data[i];
                    uBuffer [counter++] = data[i+1];
                }

                for(IVideoCameraListener listener : framelisteners)
                {
                    // Null entries are skipped; each listener gets its own Frame but the same
                    // three plane arrays.
                    if(listener!=null)listener.onFrame(new IVideoCameraListener.Frame(width, height, yBuffer, uBuffer, vBuffer));
                }
            }

            // Returning the buffer lets the camera deliver the next frame; while running is false
            // it is not returned, and callbacks stop.
            if(running)
                mCamera.addCallbackBuffer(data);
        }




        public double getAndroidFy(){
            return android_fy;
        }

        /** A safe way to get an instance of the Camera object. */
        private Camera getCameraInstance(){
            Camera c = null;
            try {
                // Camera.open() without an id opens the first back-facing camera and returns null
                // when there is none; an exception is logged and also yields null.
                c = Camera.open(); // attempt to get a Camera instance
            }
            catch (Exception e){
                // Camera is not available (in use or does not exist)
                Log.e(TAG, "Could not open camera: " + e.getMessage());
                e.printStackTrace();
            }
            return c; // returns null if camera is unavailable
        }


        /**
         * The gyroscope listener is registered only here, not in the constructor, and this call
         * also restarts the gyro integration. Does nothing when the camera failed to open.
         */
        public void startPreview()
        {
            if(mCamera==null){
                Log.i(TAG, "Camera is null");
                return;
            }
            // Writes the enclosing VideoCamera's flag, since CameraPreview has none of its own.
            running = true;

            mCamera.startPreview();
            mGyroRotation.onResume();
        }

        public void stopPreview()
        {
            if(mCamera==null){
                Log.i(TAG, "Camera is null");
                return;
            }
            running = false;

            mCamera.addCallbackBuffer(null);
            mCamera.setPreviewCallback(null);

            mCamera.stopPreview();

            // Resets the gyro matrix to identity and unregisters the gyroscope listener.
            mGyroRotation.onPause();
        }

        public void destroy()
        {
            if(mCamera==null){
                Log.i(TAG, "Camera is null");
                return;
            }
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            // Releases the camera so that it can be opened again.
            mCamera.release();
        }
    }
}
