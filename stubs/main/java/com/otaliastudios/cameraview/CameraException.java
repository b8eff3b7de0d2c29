/*
 * Stands in for CameraView's CameraException (com.otaliastudios:cameraview 1.x): why the camera
 * could not be opened or previewed, handed to CameraListener.onCameraError.
 */
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {

    CameraException(Throwable cause) {
        super(cause);
    }
}
