/*
 * Stands in for CameraView's CameraOptions (com.otaliastudios:cameraview 1.x), handed to
 * CameraListener.onCameraOpened. The app reads nothing from it.
 */
package com.otaliastudios.cameraview;

public class CameraOptions {
}
