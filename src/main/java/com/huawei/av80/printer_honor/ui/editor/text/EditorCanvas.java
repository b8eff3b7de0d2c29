/*
 * Looks up the canvas and photo views once. setAspectRatio sizes the canvas, loadImage fills the
 * photo and sets the ready flag, and getOutputView hands over the whole canvas, overlays included.
 */
package com.huawei.av80.printer_honor.ui.editor.text;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;

/**
 * The editable canvas of the photo editors: the photo at the print frame's aspect ratio, with what
 * the editor puts over it. The canvas view is what gets saved.
 */
public class EditorCanvas {

    private Activity activity;
    private View canvas;
    private ImageView photoView;
    /**
     * False until loadImage decodes; a later failed load sets it back to false.
     */
    private boolean ready = false;

    /**
     * The activity's layout must hold the canvas FL_Canvas, a ConstraintLayout child, with the
     * photo view IV_Photo.
     */
    public EditorCanvas(Activity activity) {
        this.activity = activity;
        // setContentView must have run before, or these lookups give null.
        canvas = activity.findViewById(R.id.FL_Canvas);
        photoView = activity.findViewById(R.id.IV_Photo);
    }

    /**
     * @param ratio width to height as "W:H", e.g. "1664:1056"
     */
    void setAspectRatio(String ratio) {
        // Throws ClassCastException unless the canvas sits in a ConstraintLayout; setLayoutParams
        // triggers a new layout.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) canvas.getLayoutParams();
        params.dimensionRatio = ratio;
        canvas.setLayoutParams(params);
    }

    /**
     * The canvas is ready once the photo decoded.
     */
    void loadImage(String path) {
        // Decodes at full size; an unreadable path gives null, which clears the photo.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        photoView.setImageBitmap(bitmap);
        ready = bitmap != null;
    }

    void show() {
        canvas.setVisibility(View.VISIBLE);
    }

    boolean isReady() {
        return ready;
    }

    View getOutputView() {
        return canvas;
    }

    Activity getActivity() {
        return activity;
    }
}
