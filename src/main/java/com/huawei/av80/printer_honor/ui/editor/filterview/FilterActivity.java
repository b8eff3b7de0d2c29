/*
 * Shows the incoming image in a crop view that takes no touches and applies whichever filter the
 * user picks in FilterPanelFragment. Picks go through FilterManager into GPUImage, whose source is
 * the loaded bitmap captured when the fade-in ends. Confirming with filter 0 finishes without a
 * result. Any other filter fixes the output size, has uCrop crop the filtered view into
 * editImage.tmp, re-saves it as TempPhoto.tmp with the image info copied over, and returns that
 * path with RESULT_OK.
 */
package com.huawei.av80.printer_honor.ui.editor.filterview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.ImageFileUtils;
import com.huawei.av80.printer_honor.util.ImageSaver;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.ImageState;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.FilterManager;
import com.huawei.av80.printer_honor.ui.editor.filterview.filters.FilterPanelFragment;
import com.huawei.av80.printer_honor.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class FilterActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {
  private static final String TAG = "FilterActivity";

  // 背景路径
  private String backgroundPath;
  /**
   * Created after the panel fragment is added, but only read inside the filter-pick listener,
   * which runs on a user tap.
   */
  private FilterManager filterFactory;
  private FilterPanelFragment filterListFragment;

  // 当前滤镜
  private int filterIndex = 0;

  private Toolbar toolbar;

  // 视图
  private UCropView cropView;
  private GestureCropImageView cropImageView;
  private OverlayView overlayView;

  /**
   * Holds the unfiltered bitmap set at the end of the fade-in. Each pick filters that source, so
   * filters replace one another instead of stacking.
   */
  private GPUImage gpuImage;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_filter);

    // 初始化视图和工具栏
    initViews();
    // initViews() must run first, because loadImage() uses cropImageView.
    gpuImage = new GPUImage(this);

    // Gets the image path from the activity that started FilterActivity and loads the image
    Bundle extras = getIntent().getExtras();
    // Without extras, no image is loaded and backgroundPath stays null, yet the panel is still
    // created with that null path.
    if (extras != null) {
      backgroundPath = extras.getString("ARG_RES_PATH");
      loadImage(backgroundPath);
    }

    // 创建滤镜列表并将图片路径传递到其中
    filterListFragment = new FilterPanelFragment();
    initFilterList();

    // 滤镜工厂
    filterFactory = new FilterManager(this);
  }

  @Override protected void onResume() {
    super.onResume();
    DisplayUtils.applyFontScale(this);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    ActivityTransitions.applyExitTransition(this);
  }

  private TransformImageView.TransformImageListener transformListener =
      new TransformImageView.TransformImageListener() {
        @Override public void onLoadComplete() {
          Animation fadeInAnimation =
              AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ucrop_fade_in);
          fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
              cropView.animate()
                  .alpha(1)
                  .setDuration(0)
                  .setInterpolator(new AccelerateInterpolator());
            }

            // The view's bitmap at this point is the freshly loaded, unfiltered image, which
            // becomes GPUImage's source.
            @Override public void onAnimationEnd(Animation animation) {
              // set image
              gpuImage.setImage(cropImageView.getViewBitmap());
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
          });
          cropView.startAnimation(fadeInAnimation);

          ProgressBarDialog progressDialog = (ProgressBarDialog) getSupportFragmentManager().findFragmentByTag(
              "loadImageProgress");
          // Closes the dialog that loadImage() showed under this tag.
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

  private void initViews() {
    // Views and toolbar
    initCropView();

    initToolbar();
  }

  private void initCropView() {
    // Views
    cropView = (UCropView) findViewById(R.id.UV_UCropView);
    cropImageView = cropView.getCropImageView();
    overlayView = cropView.getOverlayView();

    // Image Settings
    cropImageView.setScaleEnabled(false);
    cropImageView.setRotateEnabled(false);
    // Double tap and moving are off too, so the view takes no touch at all.
    cropImageView.setOnTouchListener((v, event) -> true);
    cropImageView.setTransformImageListener(transformListener);
    // Square images take the portrait branch, matching setMaxResultSize(), where only a strictly
    // wider image counts as landscape.
    if (ImageState.getInstance().getHeight() >= ImageState.getInstance().getWidth()) {
      cropImageView.setTargetAspectRatio(0.63461536F);
    } else {
      cropImageView.setTargetAspectRatio(1.5757576F);
    }

    // Overlay Settings
    overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask, null));
    overlayView.setCircleDimmedLayer(false);
    overlayView.setShowCropFrame(true);
    // The frame is shown without a grid, because the crop here is fixed and only marks the printed
    // area.
    overlayView.setShowCropGrid(false);
  }

  private void initToolbar() {
    toolbar = (Toolbar) findViewById(R.id.my_toolbar);
    toolbar.inflateMenu(R.menu.menu_filter_toolbar);
    toolbar.setNavigationOnClickListener(v -> onBackPressed());
    toolbar.setOnMenuItemClickListener(this);
  }

  private void initFilterList() {
    filterListFragment.setFilterListener(position -> {
      filterIndex = position;
      // Each pick applies one filter to gpuImage's source and shows it in the crop view, whose
      // bitmap the crop on save takes, filter and all.
      gpuImage.setFilter(filterFactory.getFilter(filterIndex));
      cropImageView.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
    });

    Bundle bundle = new Bundle();
    bundle.putString("ARG_BACKGROUND_PATH", backgroundPath);
    // The panel starts on filter 0, which matches the initial filterIndex, so confirming straight
    // away counts as no change.
    bundle.putInt("ARG_STARTING_FILTER", 0);
    filterListFragment.setArguments(bundle);

    // commit() is asynchronous, so the fragment attaches after onCreate returns.
    getSupportFragmentManager().beginTransaction()
        .add(R.id.FL_Fragment_Container, filterListFragment)
        .commit();
  }

  private void setMaxResultSize() {
    // The limits keep the same proportions as the crop frame: 1056 / 1664 ≈ 0.6346, the portrait
    // target ratio set in initCropView().
    if (ImageState.getInstance().getWidth() > ImageState.getInstance().getHeight()) {
      cropImageView.setMaxResultImageSizeX(1664);
      cropImageView.setMaxResultImageSizeY(1056);
    } else {
      cropImageView.setMaxResultImageSizeX(1056);
      cropImageView.setMaxResultImageSizeY(1664);
    }
  }

  /**
   * Crops the filtered bitmap of the crop view to the uCrop output file, then decodes that file
   * and writes it to TempPhoto.tmp.
   */
  public void cropAndSave() {
    ProgressBarDialog progressDialog = new ProgressBarDialog();
    // The dialog stays open across the whole chain below: crop, decode, save and info copy.
    progressDialog.show(getSupportFragmentManager(), "progressbar");

    cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, new BitmapCropCallback() {
      @Override public void onBitmapCropped(Uri resultUri, int imageWidth, int imageHeight) {
        // This is the uCrop output file, editImage.tmp, the output URI given in loadImage(String).
        String inputPath = resultUri.getPath();
        final String outPath =
            FilterActivity.this.getApplication().getExternalCacheDir() + "/TempPhoto.tmp";
        // The steps run in order: the saver writes the decoded crop to outPath, then its callback
        // copies the image info read from the crop file onto the new file, and only then is the
        // result returned.
        ImageSaver saver = new ImageSaver(result -> {
          Logger.d(TAG, "savingResult:" + result);
          ImageFileUtils.copyImageInfo(outPath, ImageFileUtils.readImageInfo(inputPath),
              new ImageFileUtils.OnCopyListener() {
                @Override public void onCopyFinished(int result) {
                  gpuImage.deleteImage();
                  returnResult(outPath);
                  // The "progressbar" dialog is closed here on success; a crop failure finishes
                  // the screen, which closes it.
                  progressDialog.dismissAllowingStateLoss();
                }
              });
        });
        // The cropped JPEG is decoded back into a bitmap so that ImageSaver can write it to
        // outPath.
        saver.save(BitmapFactory.decodeFile(inputPath), outPath, false, false);
      }

      @Override public void onCropFailure(Throwable throwable) {
        // No result: the caller keeps its image, and finishing closes the progress dialog.
        finish();
      }
    });
  }

  /**
   * The path goes back under the same "ARG_RES_PATH" key that this screen read its input from.
   */
  private void returnResult(String outPath) {
    Logger.d(TAG, "setResult:" + outPath);
    Bundle bun = new Bundle();
    bun.putString("ARG_RES_PATH", outPath);
    Intent backIntent = new Intent(this, GalleryPrintActivity.class);
    backIntent.putExtras(bun);
    setResult(Activity.RESULT_OK, backIntent); // Setting result
    finish(); // Close this activity
  }

  public void loadImage(final String imageUri) {
    // uCrop's output goes to editImage.tmp in the external cache, and cropAndSave() reads it
    // back from there.
    loadImage(Uri.parse(imageUri),
        Uri.fromFile(new File(getExternalCacheDir() + "/editImage.tmp")));
  }

  protected void loadImage(Uri inputUri, Uri outputUri) {
    ProgressBarDialog progressDialog = new ProgressBarDialog();
    progressDialog.show(getSupportFragmentManager(), "loadImageProgress");

    // Both failure branches finish the screen; the dialog shown above closes with it.
    if (inputUri != null) {
      try {
        cropImageView.setImageUri(inputUri, outputUri);
      } catch (Exception e) {
        e.printStackTrace();
        finish();
      }
    } else {
      Logger.e(TAG, "setImageData: inputUri null");
      finish();
    }
  }

  @Override public boolean onMenuItemClick(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.item_ok:
        // With no filter picked, finishing without setResult leaves the caller with
        // RESULT_CANCELED, so it keeps its current image.
        if (filterIndex == 0) {
          finish();
        } else {
          setMaxResultSize();
          cropAndSave();
        }
        break;
      default:
        result = false;
    }
    return result;
  }
}
