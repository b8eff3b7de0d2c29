/*
 * Lets the user pick a portrait or landscape frame for an image, crop it to that frame and hand
 * the result back to the caller. onCreate sets the layout and builds an OrientationViewLoader,
 * whose constructor calls initViews() to wire the toolbar, the two-item orientation bar and the
 * uCrop views, then loadImage() to start loading the image named in the extras. The orientation
 * field and the crop view's target ratio start from the width and height held in ImageState, and
 * they change together when a bar item is picked. Tapping the toolbar item crops to a JPEG, stores
 * the cropped size in ImageState and returns the file path under ARG_RES_PATH.
 */
package com.huawei.av80.printer_honor.ui.editor.orientationview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.EditItemAdapter;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.ImageState;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.util.ArrayList;

public class OrientationViewActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, EditItemAdapter.OnItemSelectedListener {

    /**
     * 0 means portrait and 1 means landscape, matching the adapter positions handled in
     * onItemSelected, so the switch methods can ignore a tap on the frame already shown.
     */
    private int orientation;

    private RecyclerView orientationBarView;
    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;

    /**
     * Built once in onCreate; it does all its work in its constructor and is not used again in
     * this class.
     */
    private OrientationViewLoader loader;

    /**
     * Holds two items: position 0 is portrait and position 1 is landscape.
     */
    private EditItemAdapter orientationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the loader is built, because the loader's constructor
        // looks up views through initViews().
        setContentView(R.layout.activity_oritation);

        // get resources
        loader = new OrientationViewLoader(this, getIntent().getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();

        DisplayUtils.applyFontScale(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.applyExitTransition(this);
    }

    /**
     * The intent names GalleryPrintActivity but only carries the result data back to the caller's
     * onActivityResult; setResult starts nothing. The key is the same ARG_RES_PATH the loader
     * reads the input path from.
     */
    private void returnResult(String path) {
        Bundle result = new Bundle();
        result.putString("ARG_RES_PATH", path);

        // return selected resource to caller
        Intent intent = new Intent(this, GalleryPrintActivity.class);
        intent.putExtras(result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The progress dialog is registered under the tag "progressbar", and the success callback
     * finds it again by that tag, so the two strings must match.
     */
    public void cropAndSave() {
        // show progress
        ProgressBarDialog progressDialog = new ProgressBarDialog();
        progressDialog.show(getSupportFragmentManager(), "progressbar");

        // crop and save image
        cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, new BitmapCropCallback() {
            // Dismissing with state loss allowed lets the callback close the dialog even when it
            // arrives after the activity has saved its state.
            @Override
            public void onBitmapCropped(Uri resultUri, int imageWidth, int imageHeight) {
                // close progress
                ((ProgressBarDialog)getSupportFragmentManager().findFragmentByTag("progressbar")).dismissAllowingStateLoss();

                // The stored size becomes the cropped size, so any later width/height test on
                // ImageState reflects the new frame.
                ImageState.getInstance().setWidth(imageWidth);
                ImageState.getInstance().setHeight(imageHeight);

                returnResult(resultUri.getPath());
            }

            @Override
            public void onCropFailure(Throwable t) {
                // No result: the caller keeps its image, and finishing closes the progress dialog.
                finish();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only when the orientation item was handled, so other menu items are
        // reported as not consumed.
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.item_orientation:
                cropAndSave();
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Called from OrientationViewLoader's constructor after setContentView. It assigns
     * cropImageView and overlayView, which loadImage and the switch methods rely on, so it must
     * run before them.
     */
    protected void initViews() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_orientation_view_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // get rotation
        orientationBarView = findViewById(R.id.orientationBar);
        orientationBarView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        ArrayList<Integer> titles = new ArrayList<>();
        titles.add(R.string.E06002_01);
        titles.add(R.string.E06002_02);
        ArrayList<Integer> images = new ArrayList<>();
        images.add(R.drawable.gallery_orientation_p_gray);
        images.add(R.drawable.gallery_orientation_l_gray);
        orientationAdapter = new EditItemAdapter(titles, images);
        // Sets the starting highlight: 0 when width <= height, so a square image counts as
        // portrait, and 1 otherwise. For example, 3000x4000 gives 0 and 4000x3000 gives 1. This is
        // the same test as the frame choice below, so the bar and the frame agree.
        int selection = ImageState.getInstance().getWidth() <= ImageState.getInstance().getHeight() ? 0 : 1;
        orientationAdapter.setup(this, true, selection);
        orientationBarView.setAdapter(orientationAdapter);
        // horizontal spacing between items
        orientationBarView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Offsets are raw pixels, not dp, so items sit 100 px apart (50 + 50) at any
                // screen density.
                outRect.top = 0;
                outRect.left = 50;
                outRect.right = 50;
                outRect.bottom = 0;
            }
        });
        orientationAdapter.setOnItemSelectedListener(this);

        // get view
        cropView = findViewById(R.id.orientationUCropView);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        // Zoom is allowed but rotation is not, so the image can only be scaled and moved.
        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(false);
        // A double tap zooms by a factor of 1, that is not at all.
        cropImageView.setDoubleTapScaleSteps(Integer.MAX_VALUE);

        cropImageView.setTransformImageListener(transformListener);

        // The orientation field is set here as well as the ratio, so a first tap on the frame
        // already shown does nothing. The landscape ratio is the reciprocal of the portrait one (1
        // / 0.63461538461 ≈ 1.5758), so switching swaps the frame's sides.
        if (ImageState.getInstance().getHeight() >= ImageState.getInstance().getWidth())
        {
            orientation = 0;
            cropImageView.setTargetAspectRatio(0.63461538461f);
        }
        else
        {
            orientation = 1;
            cropImageView.setTargetAspectRatio(1.5757575757f);
        }

        // The same padding goes on both views, so the image and the overlay's frame share one
        // inner area.
        int padding = Math.round(DisplayUtils.dpToPx(16.0f, this));
        cropImageView.setPadding(padding, padding, padding, padding);
        overlayView.setPadding(padding, padding, padding, padding);

        // overlay
        overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask, null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
    }

    /**
     * The dialog tagged "loadImageProgress" is dismissed by transformListener.onLoadComplete. dst
     * is the output file the later crop writes to. A null url, or an exception from setImageUri,
     * finishes the activity instead.
     */
    protected void loadImage(Uri url, Uri dst) {
        ProgressBarDialog progressDialog = new ProgressBarDialog();
        progressDialog.show(getSupportFragmentManager(), "loadImageProgress");

        if (url != null) {
            try {
                cropImageView.setImageUri(url, dst);
            } catch (Exception ex) {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Does nothing if portrait is already shown. Otherwise it records the scale, changes the frame
     * ratio, and posts the re-fit so it runs after the view has handled the new crop rectangle.
     */
    public void switchToPortrait() {
        if (orientation != 0) {
            orientation = 0;
            // Captured before the ratio change; the posted step divides the new minimum scale by
            // it.
            final float scale = cropImageView.getCurrentScale();
            cropImageView.setTargetAspectRatio(0.63461538461f);
            cropImageView.post(new Runnable() {
                @Override
                public void run() {
                    float[] imageCenter = getImageCenter();
                    // Moves the image centre onto the frame centre. For example, a frame centre of
                    // (540, 800) and an image centre of (500, 760) give a shift of (40, 40).
                    cropImageView.postTranslate(overlayView.getCropViewRect().centerX() - imageCenter[0], overlayView.getCropViewRect().centerY() - imageCenter[1]);
                    // postScale multiplies the current scale. With a captured scale of 2.0 and a
                    // new minimum of 1.2, the factor is 0.6, taking 2.0 to 1.2. Scaling about the
                    // frame centre keeps the centring from the previous step.
                    cropImageView.postScale(cropImageView.getMinScale() / scale, overlayView.getCropViewRect().centerX(), overlayView.getCropViewRect().centerY());
                    // Makes the image cover the new frame, and false applies the change at once,
                    // without animation.
                    cropImageView.setImageToWrapCropBounds(false);
                }
            });
        }
    }

    /**
     * Landscape counterpart of switchToPortrait(), using the same steps with the 1.5757575757
     * ratio.
     */
    public void switchToLandscape() {
        if (orientation != 1) {
            orientation = 1;
            final float scale = cropImageView.getCurrentScale();
            cropImageView.setTargetAspectRatio(1.5757575757f);
            cropImageView.post(new Runnable() {
                @Override
                public void run() {
                    float[] imageCenter = getImageCenter();
                    cropImageView.postTranslate(overlayView.getCropViewRect().centerX() - imageCenter[0], overlayView.getCropViewRect().centerY() - imageCenter[1]);
                    cropImageView.postScale(cropImageView.getMinScale() / scale, overlayView.getCropViewRect().centerX(), overlayView.getCropViewRect().centerY());
                    cropImageView.setImageToWrapCropBounds(false);
                }
            });
        }
    }

    /**
     * The image centre in view coordinates: the bitmap's centre mapped by the current image matrix.
     */
    private float[] getImageCenter() {
        // Needs a loaded drawable. mapPoints writes the mapped point back into the same array,
        // which is then returned.
        float[] center = {cropImageView.getDrawable().getIntrinsicWidth() / 2f, cropImageView.getDrawable().getIntrinsicHeight() / 2f};
        cropImageView.getImageMatrix().mapPoints(center);
        return center;
    }

    /**
     * Only load completion and load failure are acted on; rotate and scale events are ignored.
     */
    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {}

        @Override
        public void onScale(float currentScale) {}

        @Override
        public void onLoadComplete() {
            // fade in
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ucrop_fade_in);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Sets the view's alpha to 1 at once (duration 0) as the fade begins; the
                    // visible fade comes from the loaded animation.
                    cropView.animate().alpha(1).setDuration(0).setInterpolator(new AccelerateInterpolator());
                }
                @Override
                public void onAnimationEnd(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            // Once the fade has started, the load progress dialog is closed through the tag that
            // loadImage gave it.
            cropView.startAnimation(fadeInAnimation);

            // close progress
            ((ProgressBarDialog)getSupportFragmentManager().findFragmentByTag("loadImageProgress")).dismissAllowingStateLoss();
        }

        @Override
        public void onLoadFailure(Exception e) {
            // Finishing the activity also takes down the load progress dialog.
            finish();
        }
    };

    /**
     * Bar clicks are disabled during a switch and re-enabled 200 ms later by a Handler on the
     * calling thread's looper, which spaces out frame changes.
     */
    @Override
    public void onItemSelected(int selection) {
        switch (selection)
        {
            case 0:
                switchToPortrait();
                orientationAdapter.setClickEnabled(false);
                break;
            case 1:
                switchToLandscape();
                orientationAdapter.setClickEnabled(false);
                break;
            // Any other position leaves the frame as it is, but clicks are still re-enabled after
            // the delay.
            default:
                break;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                orientationAdapter.setClickEnabled(true);
            }
        },200);
    }
}
