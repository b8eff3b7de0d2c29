/*
 * Shows the image in a uCrop view where the user can zoom, turn it in 90-degree steps or by a seek
 * bar, mirror it and reset all of that, then saves what the view shows and hands the file path
 * back. AdjustViewPresenter drives the start-up: its constructor calls initViews() and then
 * loadImage(), which passes the path from the "ARG_RES_PATH" extra to the crop view. When the view
 * reports the load done, a fade-in runs, and imageLoaded turns true only when it ends. Saving
 * copies the view's drawing cache, writes it to editImage.tmp in the external cache and returns
 * that path with RESULT_OK.
 */
package com.huawei.av80.printer_honor.ui.editor.adjustview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.callback.OnTaskCompleteListener;
import com.huawei.av80.printer_honor.density.DensityUtil;
import com.huawei.av80.printer_honor.image.BitmapSaveTask;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.ImageState;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.av80.printer_honor.widget.CenterSeekBar;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

public class AdjustViewActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

  /**
   * Built in onCreate after setContentView, because its constructor runs initViews(), which looks
   * up the views, and then loadImage(), which needs cropImageView already set.
   */
  private AdjustViewPresenter presenter;

  // Crop View and controllers
  private UCropView cropView;
  private GestureCropImageView cropImageView;
  private OverlayView overlayView;
  private CenterSeekBar rotateSeekBar;

  private TextView resetTextView;

  // Flags
  private boolean mirroredHorizontally = false;
  /**
   * Each flip flag records whether the bitmap is mirrored on that axis; the reset handler mirrors
   * again by these flags to undo the flips, then clears them.
   */
  private boolean mirroredVertically = false;
  /**
   * Gates saving and seek-bar rotation. It becomes true at the end of the fade-in after a load,
   * and it is false for the length of a reset.
   */
  private boolean imageLoaded = false;
  /**
   * Only the rotate button changes this, in steps of 90, so it is always 0, 90, 180 or 270;
   * seek-bar rotation does not touch it.
   */
  private int rotationDegrees = 0;

  @Override protected void onResume() {
    super.onResume();
    DisplayUtils.applyFontScale(this);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_adjust_view);

    // Create the presenter, which sets up the views and loads the image to be cropped
    presenter = new AdjustViewPresenter(this, getIntent().getExtras());
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    ActivityTransitions.applyExitTransition(this);
  }

  /**
   * A tap on the adjust item before the fade-in ends is ignored, and the event still counts as
   * handled.
   */
  @Override public boolean onMenuItemClick(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.item_adjust:
        if (imageLoaded) {
          saveImage();
        }
        break;

      default:
        result = false;
    }
    return result;
  }

  private void returnResult(final String imagePath) {
    // Return the result path to the calling activity
    Bundle bun = new Bundle();
    bun.putString("ARG_RES_PATH", imagePath);
    Intent backIntent = new Intent(this, GalleryPrintActivity.class);
    backIntent.putExtras(bun);
    setResult(Activity.RESULT_OK, backIntent); // Setting result
    finish(); // Close this activity
  }

  /**
   * Captures what the crop view draws, not a crop of the source file: the capture has a white
   * background behind any area the image does not cover.
   */
  public void saveImage() {
    cropImageView.setDrawingCacheBackgroundColor(getColor(R.color.white));
    cropImageView.setDrawingCacheEnabled(true);
    // A copy is taken because the drawing cache is destroyed in the completion callback while the
    // save task may still need the bitmap.
    Bitmap bitmap = Bitmap.createBitmap(cropImageView.getDrawingCache());
    new BitmapSaveTask(
        getExternalCacheDir() + "/editImage.tmp", ImageState.getInstance().getWidth(),
        ImageState.getInstance().getHeight(),
        new OnTaskCompleteListener() {
          // Runs once BitmapSaveTask reports completion; only then is the cache switched off and
          // the path returned, so the caller gets a file that has been written.
          @Override public void onTaskComplete() {
            cropImageView.destroyDrawingCache();
            cropImageView.setDrawingCacheEnabled(false);
            returnResult(getExternalCacheDir() + "/editImage.tmp");
          }
        }).execute(bitmap);
  }

  protected void initViews() {
    Toolbar adjustToolbar = (Toolbar) findViewById(R.id.my_toolbar);
    adjustToolbar.inflateMenu(R.menu.menu_adjust_view_toolbar);
    adjustToolbar.setOnMenuItemClickListener(this);
    adjustToolbar.setNavigationOnClickListener(v -> onBackPressed());

    TextView rotateButton = (TextView) findViewById(R.id.rotateButton);
    rotateButton.setTextSize(
        DensityUtil.pixelsToDp(this, getResources().getDisplayMetrics().widthPixels / 25));
    rotateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gallery_rotate_rotate, 0, 0);
    rotateButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The modulo keeps the count in range: three clicks give 270, and a fourth gives 360 % 360
        // = 0.
        rotationDegrees += 90;
        rotationDegrees %= 360;
        cropImageView.postRotate(-90);
        resetTextView.setVisibility(View.VISIBLE);
      }
    });

    TextView flipButton = (TextView) findViewById(R.id.flipButton);
    flipButton.setTextSize(
        DensityUtil.pixelsToDp(this, getResources().getDisplayMetrics().widthPixels / 25));
    flipButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gallery_rotate_mirror, 0, 0);
    flipButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The mirror is applied to the bitmap itself, while the turn lives in the view's matrix.
        // At 90 or 270 degrees the bitmap's vertical axis lies across the screen, so a vertical
        // mirror is what shows as a left-right flip.
        switch (rotationDegrees) {
          case 0:
          case 180:
            mirrorBitmap(true, false);
            mirroredHorizontally = !mirroredHorizontally;
            break;
          case 90:
          case 270:
            mirrorBitmap(false, true);
            mirroredVertically = !mirroredVertically;
            break;
        }
        resetTextView.setVisibility(View.VISIBLE);
      }
    });

    resetTextView = (TextView) findViewById(R.id.resetTextView);
    resetTextView.setTextSize(DensityUtil.pixelsToDp(this,
        getResources().getDisplayMetrics().widthPixels / 25));
    resetTextView.setTextColor(getColor(R.color.colorAccent));
    resetTextView.setVisibility(View.INVISIBLE);
    resetTextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Clearing imageLoaded first stops seek-bar moves from rotating the image and blocks
        // saving while the transforms below are undone. Mirroring again by the same flags restores
        // the bitmap, because mirroring twice on an axis is the identity.
        imageLoaded = false;

        // Rotating by the negative of the current angle brings the total angle back to 0, whatever
        // mix of button and seek-bar turns led here.
        cropImageView.postRotate(-cropImageView.getCurrentAngle());
        // Sets scale at min
        float scale = cropImageView.getMinScale() / cropImageView.getCurrentScale();
        float centerX = overlayView.getCropViewRect().centerX();
        float centerY = overlayView.getCropViewRect().centerY();
        // The ratio is taken relative to the current scale. For example, with a minimum of 1.2 and
        // a current scale of 3.0, the factor is 0.4, and 3.0 × 0.4 gives 1.2, around the centre of
        // the crop frame.
        cropImageView.postScale(scale, centerX, centerY);
        // Mirrors the bitmap if needed
        mirrorBitmap(mirroredHorizontally, mirroredVertically);
        // Centers the image
        cropImageView.setImageToWrapCropBounds(false);

        imageLoaded = true;
        mirroredHorizontally = false;
        mirroredVertically = false;
        rotationDegrees = 0;
        rotateSeekBar.reset();
        resetTextView.setVisibility(View.INVISIBLE);
      }
    });

    rotateSeekBar = (CenterSeekBar) findViewById(R.id.rotateSeekBar);
    // The starting value is set once now and again 50 ms later through a post. Neither call comes
    // from the user, so the listener below does not rotate the image.
    rotateSeekBar.setProgress(47);
    rotateSeekBar.postDelayed(new Runnable() {
      @Override public void run() {
        rotateSeekBar.setProgress(47);
      }
    }, 50);
    rotateSeekBar.setOnSeekBarChangeListener(new CenterSeekBar.SeekBarListener() {
      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags rotate the image; each change rotates it by the negative of the progress
        // value.
        if (imageLoaded && fromUser) {
          cropImageView.postRotate(-progress);
          resetTextView.setVisibility(View.VISIBLE);
        }
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    initCropView();
  }

  private void initCropView() {
    // Views
    cropView = (UCropView) findViewById(R.id.adjustUCropView);
    cropImageView = cropView.getCropImageView();
    overlayView = cropView.getOverlayView();

    // Pinch zoom stays on, but two-finger rotation is off, so turning comes only from the buttons
    // and the seek bar.
    cropImageView.setScaleEnabled(true);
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
    // The two ratios are reciprocals of each other: a portrait frame for tall or square images
    // (height equal to width takes this branch), and the same frame turned for wide ones.
    if (ImageState.getInstance().getHeight() >= ImageState.getInstance().getWidth()) {
      cropImageView.setTargetAspectRatio(0.63461536F);
    } else {
      cropImageView.setTargetAspectRatio(1.5757576F);
    }

    overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask, null));
    overlayView.setCircleDimmedLayer(false);
    overlayView.setShowCropFrame(true);
    overlayView.setShowCropGrid(true);
    overlayView.setCropGridColor(getColor(R.color.ucrop_grid));
    overlayView.setCropFrameColor(getColor(R.color.ucrop_grid));
  }

  private TransformImageView.TransformImageListener transformListener =
      new TransformImageView.TransformImageListener() {
        // Called by the crop view when the image from loadImage() has been set. It fades the view
        // in over 200 ms and closes the progress dialog that loadImage() opened.
        @Override public void onLoadComplete() {
          Animation fadeInAnimation =
              AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ucrop_fade_in);
          fadeInAnimation.setDuration(200);
          fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
              cropView.animate()
                  .alpha(1)
                  .setDuration(0)
                  .setInterpolator(new AccelerateInterpolator());
            }

            @Override public void onAnimationEnd(Animation animation) {
              imageLoaded = true;
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
          });
          cropView.startAnimation(fadeInAnimation);

          ProgressBarDialog progressDialog = (ProgressBarDialog) getSupportFragmentManager().findFragmentByTag(
              "loadImageProgress");
          // The dialog is found by the tag under which loadImage() showed it. Dismissing with
          // state loss allowed lets this run even after the activity's state has been saved.
          progressDialog.dismissAllowingStateLoss();
        }

        @Override public void onLoadFailure(Exception e) {
          finish();
        }

        @Override public void onRotate(float currentAngle) {
        }

        @Override public void onScale(float currentScale) {
        }
      };

  // Loads and sets the image
  protected void loadImage(Uri inputUri, Uri outputUri) {
    // The dialog is shown before the null check; when the screen finishes, the dialog goes with
    // it.
    ProgressBarDialog progressDialog = new ProgressBarDialog();
    progressDialog.show(getSupportFragmentManager(), "loadImageProgress");

    if (inputUri == null) {
      finish();
      return;
    }

    try {
      cropImageView.setImageUri(inputUri, outputUri);
    } catch (Exception e) {
      finish();
    }
  }

  // Mirrors the image
  private void mirrorBitmap(boolean mirroredHorizontally, boolean mirroredVertically) {
    // This is a no-op when both flags are false or the view has no bitmap; with both flags true,
    // one call mirrors on both axes.
    if (mirroredHorizontally || mirroredVertically) {
      Bitmap bitmap = cropImageView.getViewBitmap();
      if (bitmap != null) {
        Matrix matrix = new Matrix();
        matrix.postScale(mirroredHorizontally ? -1 : 1, mirroredVertically ? -1 : 1);
        Bitmap mirrored = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
            matrix, true);
        // The source is recycled only after createBitmap has produced the mirrored copy, which
        // then replaces it in the view.
        bitmap.recycle();
        cropImageView.setImageBitmap(mirrored);
      }
    }
  }
}
