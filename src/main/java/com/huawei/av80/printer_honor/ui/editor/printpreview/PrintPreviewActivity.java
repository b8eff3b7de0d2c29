/*
 * Shows the image to be printed in a fixed, non-interactive uCrop frame, then submits it in one of
 * three modes chosen by ARG_PRINT_TYPE. PrintPreviewLoader, built in onCreate, stores the image
 * size in ImageState and then calls initViews() and loadImage(); the frame ratio and the output
 * size cap both follow a width-versus-height test on that state. On print, type 1 registers a
 * listener on the shared ArPrintTask, which either offers a retry dialog or crops and prints. Type
 * 2 checks the queue and passes the original image to ImageSplitTask. Any other type crops to a
 * JPEG and passes it through ImageSaver to a PrintJobSubmitter. The print count comes from the
 * PrintCountFragment, and the paper type code comes from the current PrintJobManager job.
 */
package com.huawei.av80.printer_honor.ui.editor.printpreview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.image.ImageSplitTask;
import com.huawei.av80.printer_honor.util.ImageSaver;
import com.huawei.av80.printer_honor.util.ImageState;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.job.PrintJobManager;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.ar.arprint.ArPrintTask;
import com.huawei.av80.printer_honor.ui.editor.PrintCountFragment;
import com.huawei.av80.printer_honor.ui.editor.PrintJobSubmitter;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.huawei.av80.printer_honor.widget.CommonDialog;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;

public class PrintPreviewActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Modes 1 and 2 select the ArPrintTask path and the split path in startPrint; any other value,
     * including this default, uses plain crop-and-print.
     */
    private int printType = 0;

    /**
     * Package-private; it is released in onDestroy.
     */
    PrintPreviewLoader loader;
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
        // The layout must come first. The loader's constructor calls initViews() and
        // loadImage(), which look up views, and configureCropGrid() below relies on the
        // overlayView assigned there.
        setContentView(R.layout.activity_print_preview);

        // get resources
        loader = new PrintPreviewLoader(this, getIntent().getExtras());
        // Read only after the loader has set up the crop view, so the mode-specific changes below
        // apply to views that already exist.
        printType = getIntent().getIntExtra("ARG_PRINT_TYPE", 0);
        // Modes 1 and 2 hide the count fragment rather than remove it, so getPrintCount can still
        // read it in mode 2.
        if (printType == 1) {
            findViewById(R.id.print_count).setVisibility(View.GONE);

            // Defaults to true, so a missing extra shows no notice.
            boolean bResult = getIntent().getBooleanExtra("ARG_AR_RESULT", true);
            Logger.info("PrintPreviewActivity", "MODE_AR bResult:" + bResult);
            if (!bResult) {
                showArNoticeDialog();
            }
        }
        else if (printType == 2) {
            findViewById(R.id.print_count).setVisibility(View.GONE);

            // Only mode 2 draws the grid. It needs overlayView, which the loader's call to
            // initViews() has already assigned.
            configureCropGrid();
        }

        // In these modes a landscape image (height < width) gets a border background; a square
        // image does not.
        if ((printType == 1 || printType == 2)) {
            if (ImageState.getInstance().getHeight() < ImageState.getInstance().getWidth()) {
                findViewById(R.id.printPreviewLayout).setBackgroundResource(R.drawable.background_border);
            }
        }

        // An optional second image; nothing is shown when ARG_CARD_PATH is absent.
        String url = getIntent().getStringExtra("ARG_CARD_PATH");
        if (url != null) {
            showCardImage(url);
        }
    }

    private void showCardImage(String path) {
        ImageView printPreviewImageView = findViewById(R.id.printPreviewImageView);
        printPreviewImageView.setImageURI(Uri.fromFile(new File(path)));
        printPreviewImageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the loader's references to the activity and extras.
        loader.release();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.item_start_print:
                startPrint();
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Informational only: its button just cancels the dialog.
     */
    void showArNoticeDialog() {
        CommonDialog dialog = new CommonDialog.Builder(this)
                .setMessage(R.string.M040_00)
                .setAlignment(CommonDialog.Alignment.LEFT)
                .setPositiveButton(R.string.M040_01, (dialog1, which) -> {
                    dialog1.cancel();
                })
                .create();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    void startPrint() {
        if(printType == 1) {
            // The progress dialog's "progressbar" tag is what cropAndPrint's failure path uses to
            // dismiss it.
            showProgress();

            ArPrintTask arPrintTask = ArPrintTask.getInstance();
            arPrintTask.setActivity(this);
            // A result of -2 leads to the retry dialog; any other result crops and prints.
            arPrintTask.setCompletionListener(result -> {
                Logger.info("PrintPreviewActivity", "arPrintTask onComplete:" + result);
                if (result == -2) {
                    showArRetryDialog();
                }
                else {
                    cropAndPrint();
                }
            });
        }
        else if(printType == 2) {
            // When the queue is full it returns before any progress is shown, so only the
            // queue-full dialog appears.
            if (!checkPrintQueue())
                return;

            showProgress();
            int printCount = getPrintCount();
            // This submitter gets no file URI; ImageSplitTask works on the original image URI from
            // the loader, not on a cropped file.
            PrintJobSubmitter submitter = new PrintJobSubmitter(this, printCount, getPaperTypeCode());
            new ImageSplitTask(this, submitter)
                    .execute(loader.getImageUri());
        }
        else {
            showProgress();
            cropAndPrint();
        }
    }

    /**
     * Expects a PrintCountFragment attached under the id print_count; it is read even while
     * hidden.
     */
    private int getPrintCount() {
        return ((PrintCountFragment)getSupportFragmentManager().findFragmentById(R.id.print_count)).getCount();
    }

    private boolean checkPrintQueue() {
        // Reserves room for four jobs against a limit of 15. With 11 queued jobs the check passes
        // (11 + 4 = 15, not above 15); with 12 it fails (16).
        if (PrintQueueHandler.getInstance().getPrintJobCount() + 4 > 15) {
            showQueueFullDialog();
            return false;
        }
        return true;
    }

    /**
     * The button has no listener, so it only closes the dialog and nothing is printed.
     */
    private void showQueueFullDialog() {
        CommonDialog dialog = new CommonDialog.Builder(getApplicationContext())
                .setMessage(R.string.error1)
                .setPositiveButton(R.string.AR_print_delete_button, null)
                .create();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Not cancelable, so the user must press the button. That restarts the app at HomeActivity in
     * a cleared task, dropping this screen and its back stack.
     */
    private void showArRetryDialog() {
        CommonDialog dialog = new CommonDialog.Builder(getApplicationContext())
                .setMessage(R.string.AR_print_delete_context)
                .setPositiveButton(R.string.AR_print_delete_button, (dialog1, which) -> {
                    dialog1.cancel();

                    Intent intent = new Intent(PrintPreviewActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                })
                .setCancelable(false)
                .create();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Called by PrintPreviewLoader after it has committed the image size to ImageState, which
     * setupCropView reads.
     */
    protected void initViews() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_print_preview_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setupCropView();
    }

    /**
     * A null url, or an exception from setImageUri, finishes the activity; the output size cap
     * below is set in either case.
     */
    protected void loadImage(Uri url, Uri dst) {
        if (url != null) {
            try {
                cropImageView.setImageUri(url, dst);
            } catch (Exception ex) {
                finish();
            }
        } else {
            finish();
        }

        // Caps the cropped output at 1664 by 1056 pixels for landscape and 1056 by 1664 otherwise,
        // so square images take the portrait cap. The test is width > height, the exact complement
        // of setupCropView's height >= width.
        if (ImageState.getInstance().getWidth() > ImageState.getInstance().getHeight())
        {
            cropImageView.setMaxResultImageSizeX(1664);
            cropImageView.setMaxResultImageSizeY(1056);
        }
        else
        {
            cropImageView.setMaxResultImageSizeX(1056);
            cropImageView.setMaxResultImageSizeY(1664);
        }
    }

    /**
     * postInvalidate redraws the overlay with these settings, and it may be called from any
     * thread.
     */
    private void configureCropGrid() {
        overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask, null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(true);
        overlayView.setCropGridColor(getColor(R.color.colorPrimary));
        overlayView.setCropFrameColor(getColor(R.color.ucrop_grid));
        overlayView.setCropGridColumnCount(1);
        overlayView.setCropGridRowCount(1);
        overlayView.setCropFrameStrokeWidth(4);
        overlayView.setCropGridStrokeWidth(4);
        overlayView.postInvalidate();
    }

    /**
     * Builds a view-only preview: scaling and rotation are off and the touch listener consumes
     * every touch, so the image cannot be moved.
     */
    private void setupCropView() {
        cropView = findViewById(R.id.printPreviewUCropView);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        cropImageView.setScaleEnabled(false);
        cropImageView.setRotateEnabled(false);
        cropImageView.setOnTouchListener((v, event) -> true);

        cropImageView.setTransformImageListener(transformListener);

        // Square images take the portrait ratio; the landscape ratio is the reciprocal of the
        // portrait one.
        if (ImageState.getInstance().getHeight() >= ImageState.getInstance().getWidth())
        {
            cropImageView.setTargetAspectRatio(0.63461538461f);
        }
        else
        {
            cropImageView.setTargetAspectRatio(1.5757575757f);
        }

        // overlay
        overlayView.setDimmedColor(getResources().getColor(R.color.white, null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
        // With freestyle off, the frame keeps the target ratio.
        overlayView.setFreestyleCropEnabled(false);
        overlayView.setCropFrameColor(Color.LTGRAY);

        // Posted to the main thread's queue, so it runs after the setup in progress returns; it
        // repeats the ratio test above on the overlay itself.
        overlayView.post(new Runnable() {
            @Override
            public void run() {
                if (ImageState.getInstance().getHeight() >= ImageState.getInstance().getWidth())
                {
                    overlayView.setTargetAspectRatio(0.63461538461f);
                }
                else
                {
                    overlayView.setTargetAspectRatio(1.5757575757f);
                }
            }
        });
    }

    /**
     * Only load completion, a 300 ms fade-in, and load failure are acted on; no progress dialog is
     * shown while this screen loads.
     */
    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {}

        @Override
        public void onScale(float currentScale) {}

        @Override
        public void onLoadComplete() {
            // fade in
            cropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
        }

        @Override
        public void onLoadFailure(Exception e) {
            // Any load failure closes the preview.
            finish();
        }
    };

    /**
     * Shown full screen under the tag "progressbar"; the crop failure callback finds it by that
     * tag.
     */
    public void showProgress() {
        ProgressBarDialog progressDialog = new ProgressBarDialog();
        progressDialog.setFullScreen(true);
        progressDialog.show(getSupportFragmentManager(), "progressbar");
    }

    /**
     * crop and save image
     */
    public void cropAndPrint() {
        // The crop output is bounded by the size cap set in loadImage. On success the saved file
        // is decoded back into a Bitmap and handed to ImageSaver, together with a submitter built
        // from the file's URI, the print count and the paper code.
        cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int imageWidth, int imageHeight) {
                PrintJobSubmitter submitter = new PrintJobSubmitter(PrintPreviewActivity.this, resultUri, getPrintCount(), getPaperTypeCode());

                ImageSaver imageSaver = new ImageSaver(submitter);
                // Decodes the whole cropped file into memory; ImageSaver then writes it to that
                // same path.
                Bitmap bitmap = BitmapFactory.decodeFile(resultUri.getPath());
                imageSaver.save(bitmap, resultUri.getPath(), true, false);
            }

            @Override
            public void onCropFailure(Throwable t) {
                // Nothing is printed: the progress dialog goes and the user is told, so print can
                // be tapped again.
                ((ProgressBarDialog) getSupportFragmentManager().findFragmentByTag("progressbar")).dismissAllowingStateLoss();
                Toast.makeText(PrintPreviewActivity.this, R.string.photo_print_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps the current job's print type to a paper code: 0 gives 4, 2 gives 2, 3 gives 3 and 4
     * gives 1. Any other type, including 1, gives 0.
     */
    private int getPaperTypeCode() {
        PrintJobManager printJobManager = PrintJobManager.getInstance();
        int paperTypeCode = 0;
        switch (printJobManager.getJob().getPrintType()) {
            case 0:
                paperTypeCode = 4;
                break;
            case 2:
                paperTypeCode = 2;
                break;
            case 3:
                paperTypeCode = 3;
                break;
            case 4:
                paperTypeCode = 1;
                break;
            default:
                paperTypeCode = 0;
                break;
        }
        return paperTypeCode;
    }
}
