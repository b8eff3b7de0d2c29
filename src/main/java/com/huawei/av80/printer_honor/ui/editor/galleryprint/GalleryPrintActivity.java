/*
 * Shows a picked photo in a fixed-ratio crop frame, sends it to editor screens, and crops it for
 * printing. The presenter reads the image path from the launch extras and calls back into
 * initViews and loadImage. Each editor's result comes back through onActivityResult to the
 * presenter, which swaps in a fresh crop view and loads the returned image. Printing checks free
 * cache space first, then crops to a print-sized JPEG and hands it to a print job through
 * ImageSaver.
 */
package com.huawei.av80.printer_honor.ui.editor.galleryprint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.EditItemAdapter;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.ImageSaver;
import com.huawei.av80.printer_honor.util.ImageState;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.StorageUtils;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.editor.PrintCountFragment;
import com.huawei.av80.printer_honor.ui.editor.PrintJobSubmitter;
import com.huawei.av80.printer_honor.ui.editor.adjustview.AdjustViewActivity;
import com.huawei.av80.printer_honor.ui.editor.filterview.FilterActivity;
import com.huawei.av80.printer_honor.ui.editor.frame.UI_FrameActivity;
import com.huawei.av80.printer_honor.ui.editor.orientationview.OrientationViewActivity;
import com.huawei.av80.printer_honor.ui.editor.sticker.UI_StickerActivity;
import com.huawei.av80.printer_honor.ui.editor.text.UI_TextActivity;
import com.huawei.av80.printer_honor.widget.CommonDialog;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.util.ArrayList;

public class GalleryPrintActivity extends BaseActivity  implements Toolbar.OnMenuItemClickListener, EditItemAdapter.OnItemSelectedListener {

    /**
     * Created in onCreate and released in onDestroy, and it holds the path of the image currently
     * shown.
     */
    private  GalleryPrintPresenter presenter;
    private RecyclerView editorBar;
    /**
     * These three views are replaced each time resetCropView runs, so code must read them after
     * initCropView, not keep its own copies.
     */
    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_print);
        // The extras may be null; the presenter logs that and loads nothing.
        Bundle bundle=getIntent().getExtras();
        // The presenter's constructor loads the image and calls back into initViews and
        // loadImage, so setContentView must already have run.
        presenter=new GalleryPrintPresenter(this,bundle);
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        // After this the presenter no longer holds the activity, so any later presenter callback
        // would have no activity to reach.
        presenter.release();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.applyExitTransition(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result=true;
        switch (item.getItemId()) {
            case R.id.item_start_print:
                // The threshold is 10 * 1024 * 1024 = 10,485,760 bytes of free cache space; below
                // it nothing is cropped and only the low-storage dialog appears.
                if (StorageUtils.getAvailableSpace("" + getExternalCacheDir(), -1) > 10 * 1024 * 1024) {
                    //pop up  progress bar dialog
                    showProgressDialog();
                    startPrint();

                } else {
                    showLowStorageDialog();
                }

                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * The negative button's listener does nothing of its own, so the dialog only informs the user.
     */
    void showLowStorageDialog() {

        CommonDialog dialog = new CommonDialog.Builder(this).
                setMessage(R.string.M047_00).
                setNegativeButton(R.string.M047_01, (dialogInterface, which) -> {
                }).
                create();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The longer side of the source image gets 1664 and the shorter 1056. For example a 4000x3000
     * photo is landscape, so the crop result is capped at 1664x1056.
     */
    void startPrint() {
        if(ImageState.getInstance().getWidth()  > ImageState.getInstance().getHeight()){
            cropImageView.setMaxResultImageSizeX(1664);
            cropImageView.setMaxResultImageSizeY(1056);
        }else{
            cropImageView.setMaxResultImageSizeX(1056);
            cropImageView.setMaxResultImageSizeY(1664);
        }
        // Target 6 is the print path in cropAndDispatch.
        cropAndDispatch(6);
    }

    /**
     * Called by the presenter only after ImageState holds the image size, because initCropView
     * picks the aspect ratio from it.
     */
    protected void initViews() {
        Toolbar toolbar =findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_gallery_print_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(view -> {
                onBackPressed();
        });

        editorBar = findViewById(R.id.editorBar);
        editorBar.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Labels and icons must stay the same length and in the same order, because the adapter
        // position picked here is matched against the cases in onItemSelected.
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(R.string.G06008_02);
        ids.add(R.string.G06008_03);
        ids.add(R.string.G06008_04);
        ids.add(R.string.G06008_05);
        ids.add(R.string.G06008_06);
        ids.add(R.string.G06008_07);

        ArrayList<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.gallery_func_orientation);
        icons.add(R.drawable.gallery_func_rotate);
        icons.add(R.drawable.gallery_func_filter);
        icons.add(R.drawable.gallery_func_frame);
        icons.add(R.drawable.gallery_func_sticker);
        icons.add(R.drawable.gallery_func_text);

        EditItemAdapter adapter = new EditItemAdapter(ids, icons);
        editorBar.setAdapter(adapter);

        adapter.setOnItemSelectedListener(this);

        initCropView();
    }

    /**
     * Called again for every fresh view made by resetCropView, so each setting here must be
     * applied to each new crop view.
     */
    private void initCropView(){
        cropView = findViewById(R.id.uCropView);
        cropImageView = cropView.getCropImageView();
        overlayView=cropView.getOverlayView();
        // Scale, rotate and all touches are turned off, so the user cannot move the image inside
        // the frame and the crop is whatever the library fits by default.
        cropImageView.setScaleEnabled(false);
        cropImageView.setRotateEnabled(false);
        cropImageView.setOnTouchListener((v, event) -> true);
        cropImageView.setTransformImageListener(transformListener);
        // 1056x1664 print area, portrait or landscape
        if(ImageState.getInstance().getHeight() >= ImageState.getInstance().getWidth()){
            // Square or portrait images use 1056 / 1664 = 0.63461536.
            cropImageView.setTargetAspectRatio(0.63461536F); }
        else{
            // Landscape images use the inverse, 1664 / 1056 = 1.5757576.
            cropImageView.setTargetAspectRatio(1.5757576F); }

        overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask,null));
        overlayView.setCircleDimmedLayer(false);
        // Only the frame outline shows; the grid is hidden and freestyle resizing is off, so the
        // frame keeps the ratio chosen above.
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
        overlayView.setFreestyleCropEnabled(false);
    }

    public void resetCropView(){
        // A crop view lays out only its first image, so a fresh one takes the old one's place.
        ViewGroup parent = (ViewGroup) cropView.getParent();
        // The new view takes the old one's id, so findViewById in initCropView finds it, and it is
        // added at the old index with the same layout params, so the screen layout does not shift.
        UCropView freshView = new UCropView(this, null);
        freshView.setId(cropView.getId());
        parent.addView(freshView, parent.indexOfChild(cropView), cropView.getLayoutParams());
        // The old view is removed only after the new one is in place.
        parent.removeView(cropView);
        initCropView();
    }

    /**
     * The tag check stops a second progress dialog from stacking up when an image is reloaded.
     * onLoadComplete dismisses the dialog by the same tag.
     */
    protected void loadImage(Uri currentLocalSysUri, Uri destinationUri) {

        if (getSupportFragmentManager().findFragmentByTag("loadImageProgress") == null) {
            ProgressBarDialog progressLoadDialog = new ProgressBarDialog();
            progressLoadDialog.show(getSupportFragmentManager(), "loadImageProgress");
        }

        // If the source URI is null or setImageUri throws, the activity closes instead of showing
        // an empty frame.
        if (currentLocalSysUri != null) {
            try {
                cropImageView.setImageUri(currentLocalSysUri, destinationUri);
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Target 2 to 5 opens an editor on the cropped file using the same request code; 6 prints it.
     * Print output is JPEG and editor output is PNG, both at quality 100. resultUri is the crop
     * output file, the destination that loadImage gave the library.
     */
    public  void cropAndDispatch(final int target) {

        Bitmap.CompressFormat compressFormat = target == 6 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

        cropImageView.cropAndSaveImage(compressFormat, 100, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int imageWidth, int imageHeight) {
                switch (target) {
                    case 2:
                        // pass resource to  FilterActivity
                        Bundle filterExtras = new Bundle();
                        // The filter screen gets the full URI string, while the frame, sticker and
                        // text screens get a bare file path.
                        filterExtras.putString("ARG_RES_PATH", resultUri.toString());
                        Intent filterIntent = new Intent();
                        filterIntent.setClass(GalleryPrintActivity.this, FilterActivity.class);
                        filterIntent.putExtras(filterExtras);
                        startActivityForResult(filterIntent, 2);
                        break;
                    case 3:
                        Bundle frameExtras = new Bundle();
                        frameExtras.putString("ARG_RES_PATH", resultUri.getPath());
                        Intent frameIntent = new Intent(GalleryPrintActivity.this, UI_FrameActivity.class);
                        frameIntent.putExtras(frameExtras);
                        startActivityForResult(frameIntent, 3);
                        break;
                    case 4:
                        Bundle stickerExtras = new Bundle();
                        stickerExtras.putString("ARG_RES_PATH", resultUri.getPath());
                        Intent stickerIntent = new Intent(GalleryPrintActivity.this, UI_StickerActivity.class);
                        stickerIntent.putExtras(stickerExtras);
                        startActivityForResult(stickerIntent, 4);
                        break;
                    case 5:
                        Bundle textExtras = new Bundle();
                        textExtras.putString("ARG_RES_PATH", resultUri.getPath());
                        Intent textIntent = new Intent(GalleryPrintActivity.this, UI_TextActivity.class);
                        textIntent.putExtras(textExtras);
                        startActivityForResult(textIntent, 5);

                        break;
                    case 6:
                        // The cropped file is decoded and passed with its own path to ImageSaver.
                        // The saver wraps a PrintJobSubmitter built for this file and the count
                        // from the print-count fragment.
                        ImageSaver saver = new ImageSaver(new PrintJobSubmitter(GalleryPrintActivity.this, resultUri,getPrintCount(),0));
                        Bitmap image = BitmapFactory.decodeFile(resultUri.getPath());
                        saver.save(image, resultUri.getPath(), true, false);
                        break;
                }
            }

            @Override
            public void onCropFailure(Throwable t) {
                // Nothing is printed: the progress dialog goes and the user is told, so print can
                // be tapped again.
                ((ProgressBarDialog) getSupportFragmentManager().findFragmentByTag("progressbar")).dismissAllowingStateLoss();
                Toast.makeText(GalleryPrintActivity.this, R.string.photo_print_failed, Toast.LENGTH_SHORT).show();
            }
        });


    }
    /**
     * Reads the count from the fragment placed in the layout under the print_count id.
     */
    private int getPrintCount() {
        PrintCountFragment fragment = (PrintCountFragment) getSupportFragmentManager().findFragmentById(R.id.print_count);

        return fragment.getCount();
    }
    /**
     * One listener instance is shared by every crop view; initCropView attaches it to each new
     * one.
     */
    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onLoadComplete() {
            Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext() , R.anim.ucrop_fade_in);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view is set to full opacity at once when the fade starts, so a reused
                    // view that was hidden becomes visible.
                    cropView.animate().alpha(1).setDuration(0)
                            .setInterpolator(new AccelerateInterpolator());
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            cropView.startAnimation(fadeIn);
            ProgressBarDialog progressDialog = (ProgressBarDialog) getSupportFragmentManager().findFragmentByTag("loadImageProgress");
            // Closes the dialog that loadImage showed for this load.
            progressDialog.dismissAllowingStateLoss();
        }

        @Override
        public void onLoadFailure(Exception e) {
            // An image that cannot be decoded closes the screen.
            finish();
        }

        @Override
        public void onRotate(float currentAngle) {

        }

        @Override
        public void onScale(float currentScale) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled editor leaves the current image as it is.
        if (resultCode==RESULT_CANCELED) {
            return;
        }
        // Request codes 0 to 5 are the ones that onItemSelected and cropAndDispatch use. Each one
        // passes the returned extras to the presenter, which reloads the view from them.
        switch (requestCode) {
            case 0:
                if(data != null){
                    Bundle extras=data.getExtras();
                    presenter.onResultChange(extras);
                }
                break;
            case 1:
                if(data != null){
                    Bundle extras=data.getExtras();
                    presenter.onResultChange(extras);
                }
                break;
            case 2:
                if(data != null){
                    Bundle extras=data.getExtras();
                    presenter.onResultChange(extras);
                }
                break;
            case 3:
                if(data != null){
                    Bundle extras=data.getExtras();
                    presenter.onResultChange(extras);
                }
                break;
            case 4:
                if(data != null){
                    Bundle extras=data.getExtras();
                    presenter.onResultChange(extras);
                }
                break;
            case 5:
                if(data != null){
                    Bundle extras=data.getExtras();
                    presenter.onResultChange(extras);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemSelected(int position) {
        Logger.log("PrintPreviewActivity", "Position: " + position);
        switch (position){
            case 0 :
                Bundle orientationExtras = new Bundle();
                // Editors started from the bar get the last loaded source image, not a crop of it.
                orientationExtras.putString("ARG_RES_PATH", presenter.getImageUri().toString());
                Intent orientationIntent = new Intent();
                orientationIntent.setClass(this, OrientationViewActivity.class);
                orientationIntent.putExtras(orientationExtras);
                startActivityForResult(orientationIntent , 0);

                break;
            case 1:
                Bundle adjustExtras = new Bundle();
                adjustExtras.putString("ARG_RES_PATH", presenter.getImageUri().toString());
                Intent adjustIntent = new Intent();
                adjustIntent.setClass(this, AdjustViewActivity.class);
                adjustIntent.putExtras(adjustExtras);
                startActivityForResult(adjustIntent ,1);

                break;
            case 2:
                Bundle filterExtras = new Bundle();
                filterExtras.putString("ARG_RES_PATH", presenter.getImageUri().toString());
                Intent filterIntent = new Intent();
                filterIntent.setClass(this, FilterActivity.class);
                filterIntent.putExtras(filterExtras);
                startActivityForResult(filterIntent , 2);
                break;
            case 3 :
                Bundle frameExtras = new Bundle();
                frameExtras.putString("ARG_RES_PATH", presenter.getImageUri().getPath());
                Intent frameIntent = new Intent(this, UI_FrameActivity.class);
                frameIntent.putExtras(frameExtras);
                startActivityForResult(frameIntent , 3);
                break;
            case 4 :
                Bundle stickerExtras = new Bundle();
                stickerExtras.putString("ARG_RES_PATH", presenter.getImageUri().getPath());
                Intent stickerIntent = new Intent(this, UI_StickerActivity.class);
                stickerIntent.putExtras(stickerExtras);
                startActivityForResult(stickerIntent , 4);
                break;
            case 5 :
                Bundle textExtras = new Bundle();
                textExtras.putString("ARG_RES_PATH", presenter.getImageUri().getPath());
                Intent textIntent = new Intent(this, UI_TextActivity.class);
                textIntent.putExtras(textExtras);
                startActivityForResult(textIntent , 5);
                break;
            default:
                break;
        }
    }

    /**
     * The "progressbar" tag is what onCropFailure looks up to dismiss this dialog.
     */
    public void showProgressDialog() {
        ProgressBarDialog progressBarDialog = new ProgressBarDialog();
        progressBarDialog.setFullScreen(true);
        progressBarDialog.show(getSupportFragmentManager(), "progressbar");
    }
}
