package com.huawei.av80.printer_honor.ui.gallery;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.job.PrintJob;
import com.huawei.av80.printer_honor.util.job.PrintJobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumGalleryActivityTest {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MediaStoreStandIn.install();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        photo(new File(camera, "a.jpg"), 0xFF0000);
        photo(new File(camera, "b.jpg"), 0x00FF00);
    }

    private void photo(File file, int colour) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void albumTapHandsThePhotoOnToTheEditor() {
        PrintJobManager.getInstance().addJob(new PrintJob.Builder().setPrintType(1).setTargetActivity(AlbumGalleryActivity.class).build());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumGalleryActivity.class).putExtra("ARG_GALLERY_MODE", 0);
        AlbumGalleryActivity activity = Robolectric.buildActivity(AlbumGalleryActivity.class, intent).setup().get();
        RecyclerView albums = activity.findViewById(R.id.RV_Gallery);
        System.out.println("albums " + albums.getAdapter().getItemCount() + " children " + albums.getChildCount());
        for (int i = 0; i < albums.getChildCount(); i++) {
            System.out.println(((TextView) albums.getChildAt(i).findViewById(R.id.item_text)).getText() + " / " + ((TextView) albums.getChildAt(i).findViewById(R.id.item_sub_text)).getText());
        }
        albums.getChildAt(2).findViewById(R.id.item_img).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView photos = activity.findViewById(R.id.RV_Gallery);
        System.out.println("photos " + photos.getAdapter().getItemCount() + " children " + photos.getChildCount());
        photos.getChildAt(0).performClick();
        for (int i = 0; i < 50; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); }
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("next " + (next == null ? null : next.intent + " " + next.intent.getExtras()));
    }
}
