/*
 * Lets the user crop a business card image to the shape of a card mask and hands the cropped file
 * back to the screen that started it. onCreate sets the layout and builds CardCropController,
 * which calls initViews to wire the toolbar and uCrop views and then calls loadImage with the
 * source and output URIs. When the image finishes loading, transformListener fades the view in,
 * dismisses the loading dialog and scales the image to cover the view. The next menu item runs
 * cropAndReturn, which saves the crop, returns its path under ARG_RES_PATH with RESULT_OK and
 * closes the screen; a load or crop failure closes it without a result.
 */
package com.huawei.av80.printer_honor.ui.businesscard.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.businesscard.edit.CardEditActivity;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

public class CardCropActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private CardCropController controller;

    /**
     * Set in initViews; cropImageView and overlayView are the inner views of cropView, so all
     * three are null until initViews has run.
     */
    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;

    @Override
    protected void onResume() {
        super.onResume();
        DisplayUtils.applyFontScale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the controller is built, because the controller's
        // constructor calls initViews, which looks up the toolbar and crop views.
        setContentView(R.layout.activity_card_crop);

        Bundle bundle = getIntent().getExtras();
        controller = new CardCropController(this, bundle);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit transition is applied after super has started finishing the screen; the
        // toolbar's back arrow also routes here, so both ways out share it.
        ActivityTransitions.applyExitTransition(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            // Only the next item is handled; it starts the crop, and the screen closes from the
            // crop callback rather than here.
            case R.id.item_card_next:
                cropAndReturn();
                break;
            default:
                break;
        }

        return ret;
    }

    protected void initViews() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_card_crop_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        cropView = findViewById(R.id.idEditUCropView);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        // Pinch scaling stays on while rotation is off, so the image keeps its orientation while
        // cropping.
        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(false);
        // A double tap zooms by a factor of 1, that is not at all.
        cropImageView.setDoubleTapScaleSteps(Integer.MAX_VALUE);
        cropImageView.setTransformImageListener(transformListener);

        overlayView.setDimmedColor(getResources().getColor(R.color.white, null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
        overlayView.setDimmedColor(getColor(R.color.transparent));

        setMaskResource(R.drawable.gallery_namecard);
    }

    /**
     * Shows the mask over the crop frame and gives the frame the mask's shape.
     */
    private void setMaskResource(int resId) {
        ImageView maskView = findViewById(R.id.cropMask);
        maskView.setImageResource(resId);
        Drawable mask = maskView.getDrawable();
        // For example, a mask drawable of 900 by 540 gives 900 / 540 ≈ 1.67 as the crop frame's
        // ratio; the cast to float before dividing keeps the fraction, where integer division
        // would give 1.
        cropImageView.setTargetAspectRatio((float) mask.getIntrinsicWidth() / mask.getIntrinsicHeight());
    }

    protected void loadImage(Uri inputUri, Uri outputUri) {

        // The dialog is tagged so onLoadComplete can find and dismiss it by that tag.
        new ProgressBarDialog().show(getSupportFragmentManager(),"loadImageProgress");

        if (inputUri != null) {
            // Any exception from setting the URIs closes the screen, as a null input does.
            try {
                cropImageView.setImageUri(inputUri, outputUri);
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Saves the current crop as a JPEG at quality 100 to the output URI given in loadImage, then
     * returns its path. A failed crop closes the screen without a result.
     */
    public void cropAndReturn() {
        ProgressBarDialog progressBarDialog = new ProgressBarDialog();
        progressBarDialog.show(getSupportFragmentManager(),"progressbar");

        cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int imageWidth, int imageHeight) {
                ProgressBarDialog progressBarDialog = (ProgressBarDialog) getSupportFragmentManager().findFragmentByTag("progressbar");
                progressBarDialog.dismissAllowingStateLoss();

                Bundle bundle = new Bundle();
                // The path goes under ARG_RES_PATH, the same key CardCropController reads its
                // input path from.
                bundle.putString("ARG_RES_PATH", resultUri.getPath());

                Intent intent = new Intent(CardCropActivity.this, CardEditActivity.class);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);

                finish();
            }

            @Override
            public void onCropFailure(Throwable t) {
                // A failed crop closes the screen without a result, as a failed load does.
                ProgressBarDialog progressBarDialog = (ProgressBarDialog) getSupportFragmentManager().findFragmentByTag("progressbar");
                progressBarDialog.dismissAllowingStateLoss();
                finish();
            }
        });
    }



    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {
        }

        @Override
        public void onScale(float currentScale) {
        }

        @Override
        public void onLoadComplete() {
            // When the fade starts, cropView's own alpha is set to 1 at once, so the fade
            // animation alone governs how the view appears.
            Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ucrop_fade_in);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    cropView.animate().alpha(1).setDuration(0).setInterpolator(new AccelerateInterpolator());
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            cropView.startAnimation(fadeIn);

            // Dismisses the dialog shown in loadImage, found again by its tag.
            ProgressBarDialog progressBarDialog = (ProgressBarDialog) getSupportFragmentManager().findFragmentByTag("loadImageProgress");
            progressBarDialog.dismissAllowingStateLoss();

            // Scale the image so that it covers the whole crop view
            cropImageView.postDelayed(() -> {

                // Each factor is the view size over the image's displayed size, and the larger one
                // is used so both sides are covered; for example, a 1080 by 1920 view with a 540
                // by 720 bitmap at scale 1 gives 2.0 and about 2.67, so the image grows 2.67 times
                // around the crop rectangle's centre.
                float scale = cropImageView.getCurrentScale();
                Bitmap bitmap = cropImageView.getViewBitmap();

                float fScale1 = cropView.getWidth() / (bitmap.getWidth() * scale);
                float fScale2 = cropView.getHeight() / (bitmap.getHeight() * scale);

                cropImageView.postScale(Math.max(fScale1, fScale2), overlayView.getCropViewRect().centerX(), overlayView.getCropViewRect().centerY());
            }, 0);
        }

        @Override
        public void onLoadFailure(Exception e) {
            // A load failure closes the screen without a result.
            finish();
        }
    };

}
