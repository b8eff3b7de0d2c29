/*
 * onVideoSelected takes a video path and reads one frame with MediaMetadataRetriever. It writes
 * that frame to the external cache as a JPEG and, if that worked, stores both paths in ArPrintTask
 * and starts PrintPreviewActivity. onCreate places a GalleryFragment in the container, and
 * onRestart refreshes it.
 */
package com.huawei.av80.printer_honor.ui.ar.arprint.videochoose;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.ar.arprint.ArPrintTask;
import com.huawei.av80.printer_honor.ui.ar.arprint.videochoose.gallery.GalleryFragment;
import com.huawei.av80.printer_honor.ui.editor.printpreview.PrintPreviewActivity;
import com.huawei.av80.printer_honor.util.ActivityTransitions;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * AR print, first step: the user picks a video. A frame of it becomes the photo to print, and the
 * print preview prints it as an AR print linked to the video.
 */
public class VideoChooseActivity extends BaseActivity {

    /**
     * Set in onCreate, so onRestart can use it.
     */
    private GalleryFragment galleryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_choose);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.video_choose_container);
        // After recreation the FragmentManager has already restored the fragment, so a new one is
        // added only on first creation; otherwise two would stack in the container.
        if (galleryFragment == null) {
            galleryFragment = new GalleryFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.video_choose_container, galleryFragment).commit();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Videos may have been added or deleted while another screen was on top.
        galleryFragment.refresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransitions.applyExitTransition(this);
    }

    /**
     * Saves a frame of the video as the photo to print and opens the AR print preview. The first
     * AR print of the app (extra "ShowArDialog") gets the AR notice there.
     */
    public void onVideoSelected(String path) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // With no time given the retriever picks a representative frame. A path it cannot open
            // throws a RuntimeException, which leaves frame null.
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            // Released whether or not a frame was read.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Fixed name, so each choice overwrites the previous image.
        String imagePath = getExternalCacheDir() + "/arImage.jpg";
        boolean saved = false;
        if (frame != null) {
            try (FileOutputStream out = new FileOutputStream(imagePath)) {
                saved = frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The bitmap is freed once the JPEG is written or has failed; only the file is used
            // from here on.
            frame.recycle();
        }
        if (!saved) {
            // No frame or a failed write: a toast appears, and ArPrintTask keeps its previous
            // content.
            Toast.makeText(this, R.string.T011, Toast.LENGTH_SHORT).show();
            return;
        }

        ArPrintTask.getInstance().setContent(path, imagePath);

        Intent intent = new Intent(this, PrintPreviewActivity.class);
        intent.putExtra("ARG_PRINT_TYPE", 1);
        intent.putExtra("ARG_RES_PATH", imagePath);
        // The inverse of ShowArDialog: missing or false gives true, true gives false.
        intent.putExtra("ARG_AR_RESULT", !getIntent().getBooleanExtra("ShowArDialog", false));
        startActivity(intent);
        ActivityTransitions.applyTransition(this);
    }
}
