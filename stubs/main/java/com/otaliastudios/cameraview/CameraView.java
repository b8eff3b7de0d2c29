/*
 * Stands in for CameraView (com.otaliastudios:cameraview 1.x, built on the support library), which
 * no registry serves. Only what GalleryAdapter uses: a live preview of the back camera in a view,
 * opened through android.hardware.Camera, with listeners told when the camera opened, closed or
 * failed.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private final List<CameraListener> listeners = new ArrayList<>();
    private final TextureView preview;
    private Camera camera;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new TextureView(context);
        preview.setSurfaceTextureListener(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /**
     * Opens the back camera and starts the preview once the view's surface exists. Does nothing
     * while the camera is open.
     */
    public void start() {
        if (camera != null) {
            return;
        }
        try {
            // Opens the camera on the calling thread, and the listeners are called before start
            // returns, unlike CameraView, which opens the camera on its own worker thread and
            // reports back later.
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("no back-facing camera");
            }
            if (preview.isAvailable()) {
                startPreview(preview.getSurfaceTexture());
            }
        } catch (RuntimeException e) {
            if (camera != null) {
                camera.release();
            }
            camera = null;
            for (CameraListener listener : new ArrayList<>(listeners)) {
                listener.onCameraError(new CameraException(e));
            }
            return;
        }
        for (CameraListener listener : new ArrayList<>(listeners)) {
            listener.onCameraOpened(new CameraOptions());
        }
    }

    /**
     * Stops the preview and releases the camera. Does nothing while the camera is closed.
     */
    public void stop() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.release();
        camera = null;
        for (CameraListener listener : new ArrayList<>(listeners)) {
            listener.onCameraClosed();
        }
    }

    /**
     * Releases the camera; start() opens it again.
     */
    public void destroy() {
        stop();
    }

    private void startPreview(SurfaceTexture surface) {
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            try {
                startPreview(surface);
            } catch (RuntimeException e) {
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    listener.onCameraError(new CameraException(e));
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) {
            camera.stopPreview();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
