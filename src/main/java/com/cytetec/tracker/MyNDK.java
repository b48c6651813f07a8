/*
 * Loads the native library when the class is initialized and declares the two native tracking
 * calls.
 */
package com.cytetec.tracker;

public class MyNDK {
    private static final String TAG = "AZIM";

    static{
        System.loadLibrary("katana-unity");
    }

    public native JNICameraPose sendVideoFrame(byte[] bytes, float []r);
    public native void setfyfromFOV(float FOV);
}
