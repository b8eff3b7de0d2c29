/*
 * Lets the user crop a photo to an ID photo size and send it to printing. onCreate builds an
 * IdEditLoader, which calls back into initViews and then loadImage. A horizontal strip of mask
 * types sets both the mask drawn over the image and the crop frame's aspect ratio. The edit menu
 * item crops to a file, lays it out for the selected mask type and opens the print preview with
 * the result path; the info item opens SizeInfoActivity. A failed load, crop or layout closes the
 * screen.
 */
package com.huawei.av80.printer_honor.ui.credentials.ideditview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.MaskTypeAdapter;
import com.huawei.av80.printer_honor.callback.SaveResultCallback;
import com.huawei.av80.printer_honor.density.DensityUtil;
import com.huawei.av80.printer_honor.image.ImageLayoutTask;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.credentials.SizeInfoActivity;
import com.huawei.av80.printer_honor.ui.editor.printpreview.PrintPreviewActivity;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

/**
 * Listens to its own toolbar menu, which initViews inflates and wires up.
 */
public class IdEditViewActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private RecyclerView editorBar;
    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;
    private IdEditLoader loader;
    /**
     * Its selected position picks both the mask shown and the layout done by ImageLayoutTask.
     */
    private MaskTypeAdapter maskAdapter;


    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, not only at creation.
        DisplayUtils.applyFontScale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // IdEditLoader's constructor calls initViews and loadImage, so all view fields are
        // set before onCreate returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_edit);
        // May be null; IdEditLoader then loads nothing and the screen closes.
        Bundle extras = getIntent().getExtras();
        loader = new IdEditLoader(this, extras);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.applyExitTransition(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader drops its references first, then clearing the drawable detaches the decoded
        // image from the view.
        loader.release();
        cropImageView.setImageDrawable(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.item_id_edit:
                cropAndLayout();
                break;

            case R.id.item_id_info:
                // The info item opens the size reference page without finishing this one.
                startActivity(new Intent(this, SizeInfoActivity.class));
                break;

            default:
                break;
        }
        // Returns false even for items it acted on.
        return false;
    }

    protected void initViews() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_id_edit_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> IdEditViewActivity.this.onBackPressed());

        /**
         * Passport Adjustment mask selector
         */
        editorBar = findViewById(R.id.idEditorBar);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // Built with editorBar itself, before the bar gets its layout manager and adapter.
        maskAdapter = new MaskTypeAdapter(this, editorBar);
        editorBar.setLayoutManager(layoutManager);
        maskAdapter.setOnMaskTypeSelectedListener(new MaskTypeAdapter.OnMaskTypeSelectedListener() {
            @Override
            public void onMaskTypeSelected(int idx, View v) {
                // Eight positions share five masks: 0 and 2 use type 1, 1 and 5 use type 2, 3 uses
                // type 3, 4 and 7 use type 4, and 6 uses type 5. Any other index keeps the current
                // mask but still refits the image.
                switch (idx) {
                    case 3:
                        setMaskResource(R.drawable.gallery_passport_type_3);
                        break;
                    case 1:
                    case 5:
                        setMaskResource(R.drawable.gallery_passport_type_2);
                        break;
                    case 6:
                        setMaskResource(R.drawable.gallery_passport_type_5);
                        break;
                    case 4:
                    case 7:
                        setMaskResource(R.drawable.gallery_passport_type_4);
                        break;
                    case 0:
                    case 2:
                        setMaskResource(R.drawable.gallery_passport_type_1);
                        break;
                    default:
                        break;
                }

                // Posted to the overlay's queue so the refit runs after the current event, once
                // the new aspect ratio is in place; false asks for no animation.
                overlayView.post(new Runnable() {
                    @Override
                    public void run() {
                        cropImageView.setImageToWrapCropBounds(false);
                    }
                });
            }
        });

        editorBar.setAdapter(maskAdapter);


        cropView = findViewById(R.id.idEditUCropView);
        // Both come from the same UCropView, which ties the overlay's frame to the image view's
        // target aspect ratio.
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        cropImageView.setScaleEnabled(true);
        // Pinch scaling stays on while rotation gestures are off.
        cropImageView.setRotateEnabled(false);
        // A double tap zooms by a factor of 1, that is not at all.
        cropImageView.setDoubleTapScaleSteps(Integer.MAX_VALUE);
        cropImageView.setTransformImageListener(transformImageListener);

        overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask, null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
        // This white replaces the dim color set just above, so the area outside the frame shows
        // white.
        overlayView.setDimmedColor(getColor(R.color.white));
        // The starting mask, the one positions 0 and 2 select.
        setMaskResource(R.drawable.gallery_passport_type_1);

        TextView textView = findViewById(R.id.idEditTextView);
        // Integer division: a 1080 px wide screen gives 43 px, which DensityUtil converts before
        // setTextSize takes it as sp.
        textView.setTextSize(DensityUtil.pixelsToDp(IdEditViewActivity.this, getResources().getDisplayMetrics().widthPixels / 25));
    }

    /**
     * Shows the mask over the crop frame and gives the frame the mask's shape, which is that of
     * the photo size.
     */
    private void setMaskResource(int resId) {
        ImageView maskView = findViewById(R.id.cropMask);
        maskView.setImageResource(resId);
        Drawable mask = maskView.getDrawable();
        // Width over height: a 600 by 800 mask gives a frame ratio of 0.75.
        cropImageView.setTargetAspectRatio((float) mask.getIntrinsicWidth() / mask.getIntrinsicHeight());
    }

    protected void loadImage(Uri uri, Uri fileLoc) {
        // Dismissed by tag in onLoadComplete once the image has decoded.
        new ProgressBarDialog().show(getSupportFragmentManager(), "loadImageProgress");

        if (uri != null) {
            try {
                // The image decodes asynchronously and reports through transformImageListener; the
                // second Uri is where cropAndSaveImage later writes the cropped file.
                cropImageView.setImageUri(uri, fileLoc);
            } catch (Exception e) {
                // A load that throws at once closes the screen.
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Only load results matter here; rotate and scale changes are ignored.
     */
    private TransformImageView.TransformImageListener transformImageListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {
        }

        @Override
        public void onScale(float currentScale) {
        }

        @Override
        public void onLoadComplete() {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ucrop_fade_in);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Makes the crop view fully opaque at once when the fade starts.
                    cropView.animate().alpha(1).setDuration(0).setInterpolator(new AccelerateInterpolator());
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cropView.startAnimation(fadeInAnimation);
            ProgressBarDialog dialog = (ProgressBarDialog) getSupportFragmentManager().findFragmentByTag("loadImageProgress");
            // Dismissing with state loss allowed still works if the activity has already saved its
            // state.
            dialog.dismissAllowingStateLoss();
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
            // A decode failure closes the screen.
            finish();
        }
    };

    /**
     * Crops to JPEG at quality 100, lays the result out with the selected mask type, and opens the
     * print preview; a failed crop or layout closes the screen instead. The dialog tag
     * "progressbar" is also looked up by PrintJobSubmitter.
     */
    public void cropAndLayout() {
        // Shown before the crop starts and dismissed by tag in either callback.
        new ProgressBarDialog().show(getSupportFragmentManager(), "progressbar");

        cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100,
                new BitmapCropCallback() {

                    @Override
                    public void onBitmapCropped(@NonNull Uri resultUri, int imageWidth, int imageHeight) {
                        // Lays the crop out for the mask position selected at the moment the crop
                        // finishes, working on resultUri and reporting the page through onSaved.
                        new ImageLayoutTask(IdEditViewActivity.this, new SaveResultCallback() {
                            @Override
                            public void onSaved(Uri imageUri) {
                                ProgressBarDialog dialog = (ProgressBarDialog) getSupportFragmentManager().findFragmentByTag("progressbar");
                                dialog.dismissAllowingStateLoss();
                                // No page was laid out: the screen closes, as on a failed load.
                                if (imageUri == null) {
                                    finish();
                                    return;
                                }
                                Bundle bundle = new Bundle();
                                // The preview gets the page's file path under ARG_RES_PATH, the
                                // key IdEditLoader reads too.
                                bundle.putString("ARG_RES_PATH", imageUri.getPath());
                                Intent intent = new Intent(IdEditViewActivity.this, PrintPreviewActivity.class);
                                intent.putExtras(bundle);
                                // This screen stays open beneath the preview.
                                startActivity(intent);
                            }
                        }, maskAdapter.getSelectedPosition()).execute(resultUri);
                    }

                    @Override
                    public void onCropFailure(@NonNull Throwable t) {
                        // A failed crop closes the screen, as a failed load does.
                        ProgressBarDialog dialog = (ProgressBarDialog) getSupportFragmentManager().findFragmentByTag("progressbar");
                        dialog.dismissAllowingStateLoss();
                        finish();
                    }
                });
    }

}
