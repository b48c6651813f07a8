/*
 * Callback that receives each pose produced by native code for a preview frame.
 */
package com.cytetec.tracker;

public interface ICameraPoseListener {
    void onCameraPose(JNICameraPose pose);
}
