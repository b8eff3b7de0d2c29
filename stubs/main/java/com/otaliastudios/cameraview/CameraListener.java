/*
 * Stands in for CameraView's CameraListener (com.otaliastudios:cameraview 1.x): what the camera
 * view tells its listeners. Every callback does nothing unless overridden.
 */
package com.otaliastudios.cameraview;

public abstract class CameraListener {

    public void onCameraOpened(CameraOptions options) {
    }

    public void onCameraClosed() {
    }

    public void onCameraError(CameraException exception) {
    }
}
