/*
 * Shows one image in a uCrop view inside a fixed-ratio frame, lets the user pan, zoom and turn it
 * by 90 degrees, then saves the framed part and opens print preview. SingleCollageInitializer
 * drives setup from the constructor: it records the image size in ImageState, calls initViews,
 * then loadImage. Both the frame ratio and the orientation given to the button list depend on that
 * recorded size. loadImage shows a progress dialog that the transform listener dismisses once the
 * image has loaded, and any load failure closes the screen.
 */
package com.huawei.av80.printer_honor.ui.collage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.EditItemAdapter;
import com.huawei.av80.printer_honor.listener.OnSaveCompleteListener;
import com.huawei.av80.printer_honor.image.BitmapSaveTask;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.ImageState;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.editor.printpreview.PrintPreviewActivity;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.util.ArrayList;

public class SingleCollageActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, EditItemAdapter.OnItemSelectedListener {
    /**
     * All of the initializer's work runs inside its constructor, during onCreate.
     */
    private SingleCollageInitializer initializer;

    private RecyclerView recyclerView;
    private EditItemAdapter iconAdapter;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;

    private UCropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_collage);
        // The initializer calls back into initViews and loadImage right away, so the
        // layout must already be set.
        initializer = new SingleCollageInitializer(this, getIntent().getExtras());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The exit transition is applied after super.onBackPressed, once finishing has begun.
        ActivityTransitions.applyExitTransition(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the single collage item is handled; any other id returns false.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.item_single_collage:
                saveAndPreview();
                break;
            default:
                handled = false;
        }

        return handled;
    }

    /**
     * The saved path travels in a Bundle under ARG_RES_PATH, added to the intent along with print
     * type 2.
     */
    private void openPrintPreview(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("ARG_RES_PATH", path);

        Intent intent = new Intent(this, PrintPreviewActivity.class);
        intent.putExtra("ARG_PRINT_TYPE", 2);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Copies the part of the drawing cache inside the frame into a new bitmap before saving, so
     * the saved bitmap stays independent of the view cache. The cache is released only once the save completes.
     */
    public void saveAndPreview() {
        // A white cache background fills any part of the view the image does not cover, so those
        // parts of the frame come out white rather than transparent.
        cropImageView.setDrawingCacheBackgroundColor(getColor(R.color.white));
        cropImageView.setDrawingCacheEnabled(true);
        RectF frame = overlayView.getCropViewRect();
        // Frame coordinates are truncated to ints, so a frame at left 10.7 with width 300.9 copies
        // from x 10 for 300 pixels.
        Bitmap resultBitmap = Bitmap.createBitmap(cropImageView.getDrawingCache(), (int) frame.left, (int) frame.top, (int) frame.width(), (int) frame.height());

        // The task also gets the original image width and height from ImageState, and writes to
        // the same cache file that print preview then opens.
        new BitmapSaveTask(getExternalCacheDir() + "/editImage.tmp",ImageState.getInstance().getWidth(),
                ImageState.getInstance().getHeight(),new OnSaveCompleteListener() {
            @Override
            public void onSaveComplete() {
                cropImageView.destroyDrawingCache();
                cropImageView.setDrawingCacheEnabled(false);
                openPrintPreview(getExternalCacheDir() + "/editImage.tmp");
            }
        }).execute(resultBitmap);

    }

    /**
     * Called by SingleCollageInitializer after the image size is recorded in ImageState and before
     * loadImage. It must come first because initCropView assigns cropImageView, which loadImage
     * uses.
     */
    protected void initViews() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_single_collage);
        toolbar.setOnMenuItemClickListener(this);

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.singleCollageBar);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        ArrayList<Integer> itemName = new ArrayList<>();
        itemName.add(R.string.single_collage_1);

        ArrayList<Integer> itemDrawable = new ArrayList<>();
        itemDrawable.add(R.drawable.icon_collage_direction_nor);

        iconAdapter = new EditItemAdapter(itemName, itemDrawable);
        // 0 when width is at most height, otherwise 1: a 3000×4000 or a square image gives 0, and
        // 4000×3000 gives 1.
        int orientation = ImageState.getInstance().getWidth() <= ImageState.getInstance().getHeight() ? 0 : 1;

        iconAdapter.setup(this, false, orientation);
        recyclerView.setAdapter(iconAdapter);
        // Adds 20 px on the left and right of every item in the bar, none above or below.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = 0;
                outRect.left = 20;
                outRect.right = 20;
                outRect.bottom = 0;
            }
        });
        iconAdapter.setOnItemSelectedListener(this);

        initCropView();
    }

    @Override
    public void onItemSelected(int position) {
        switch(position){
            case 0:
                cropImageView.postRotate(cropImageView.getCurrentAngle() == 90 ? -90 : 90);
                break;
        }
    }

    private void initCropView() {
        cropView = findViewById(R.id.singleCollageUCropView);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        cropImageView.setScaleEnabled(true);
        // With gesture rotation off, only onItemSelected turns the image, which keeps the angle at
        // 0 or 90.
        cropImageView.setRotateEnabled(false);
        // A double tap zooms by a factor of 1, that is not at all.
        cropImageView.setDoubleTapScaleSteps(Integer.MAX_VALUE);

        // The image stays where the fingers leave it: the pull back into the frame that follows each
        // touch is cancelled before it runs.
        cropImageView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                cropImageView.post(cropImageView::cancelAllAnimations);
            }
            return false;
        });

        cropImageView.setTransformImageListener(transformListener);

        // Square images get the same ratio as portrait ones because the test uses >=.
        if (ImageState.getInstance().getHeight() >= ImageState.getInstance().getWidth()) {
            cropImageView.setTargetAspectRatio(0.63461536f);
        } else {
            cropImageView.setTargetAspectRatio(1.5757576f);
        }

        overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask, null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(true);
        overlayView.setCropGridColor(this.getColor(R.color.colorPrimary));
        overlayView.setCropFrameColor(this.getColor(R.color.colorPrimary));
        overlayView.setCropGridColumnCount(1);
        overlayView.setCropGridRowCount(1);
        overlayView.setCropFrameStrokeWidth(8);
        overlayView.setCropGridStrokeWidth(8);
        overlayView.postInvalidate();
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
            Animation alphaAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ucrop_fade_in);
            alphaAnimation.setDuration(200);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    cropView.animate()
                            .alpha(1)
                            .setDuration(0)
                            .setInterpolator(new AccelerateInterpolator());
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cropView.startAnimation(alphaAnimation);

            ProgressBarDialog dialogFragment = (ProgressBarDialog)
                    getSupportFragmentManager().findFragmentByTag("loadImageProgress");
            dialogFragment.dismissAllowingStateLoss();
        }

        @Override
        public void onLoadFailure(Exception e) {
            // Any load failure closes the screen, as loadImage also does for a null URI or an
            // exception thrown while setting it.
            finish();
        }
    };

    protected void loadImage(Uri imageUri, Uri outputUri) {
        // The dialog is shown before the URI is checked, so it also appears when the screen then
        // closes at once.
        ProgressBarDialog dialogFragment = new ProgressBarDialog();
        dialogFragment.show(getSupportFragmentManager(), "loadImageProgress");

        if (imageUri != null) {
            try {
                cropImageView.setImageUri(imageUri, outputUri);
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }
    }

}
