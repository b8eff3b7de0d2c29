/*
 * Exercises AlbumGalleryActivity under Robolectric over photos drawn into DCIM/Camera and
 * registered in the media store with a chosen age. Each test registers a job in PrintJobManager
 * and opens the gallery in one mode. It then taps tiles in RV_Gallery, which shows the album list
 * first and an album's photos once the camera album is tapped. A picked or newly taken photo ends
 * up as TempPhoto.tmp in the external cache and goes to GalleryPrintActivity, while collage mode
 * gathers up to six paths for CollageActivity. Other tests pause, resume or change the media store
 * under the open gallery to check the lists follow it.
 */
package com.huawei.av80.printer_honor.ui.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.huawei.av80.printer_honor.AppStart;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.PhotoFlow;
import com.huawei.av80.printer_honor.ui.gallery.fragment.GalleryFragment;
import com.huawei.av80.printer_honor.util.job.PrintJob;
import com.huawei.av80.printer_honor.util.job.PrintJobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import static com.huawei.av80.printer_honor.queue.PrintQueueHandlerTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery as Home's album and puzzle cards open it through PrintJobManager, over photos put in
 * the media store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumGalleryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Photos stored here form the camera album, which sits at position 2 of the album list.
     */
    private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MediaStoreStandIn.install();
        // FileProvider keeps the roots it read first, under an earlier test's folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Backdates the file by ageSeconds and inserts its path as an image row. A smaller age makes a
     * newer photo, and the tests rely on newer photos coming first in an album.
     */
    private void store(File file, int ageSeconds) {
        // The 1000L makes the multiplication long, so large ages cannot overflow int.
        file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000L);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Opens the gallery as Home does for a flow of this print type and gallery mode.
     */
    private ActivityController<AlbumGalleryActivity> open(int printType, int mode) {
        PrintJobManager.getInstance().addJob(new PrintJob.Builder().setPrintType(printType)
                .setTargetActivity(AlbumGalleryActivity.class).build());
        // The modes used below are 0 for the album list, 1 for the direct gallery and 3 for
        // collage selection.
        Intent intent = new Intent(app, AlbumGalleryActivity.class).putExtra("ARG_GALLERY_MODE", mode);
        return Robolectric.buildActivity(AlbumGalleryActivity.class, intent).setup();
    }

    /**
     * Taps the camera folder, third in the album list, and returns the list of its photos.
     */
    private static RecyclerView openCameraAlbum(AlbumGalleryActivity gallery) {
        // The click loads the album's photos into the same RV_Gallery. Idling the looper lets that
        // posted work run before the list is read.
        tile(gallery.findViewById(R.id.RV_Gallery), 2).findViewById(R.id.item_img).performClick();
        shadowOf(gallery.getMainLooper()).idle();
        return gallery.findViewById(R.id.RV_Gallery);
    }

    private static View tile(RecyclerView list, int position) {
        // findViewByPosition returns null for a position that is not laid out, so only visible
        // positions can be tapped.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String title(RecyclerView albums, int position) {
        return ((TextView) tile(albums, position).findViewById(R.id.item_text)).getText().toString();
    }

    /**
     * Checks the intent started for result: the editor's class name, the request code, and a
     * TempPhoto.tmp in the external cache with the expected pixel size.
     */
    private void assertHandedToEditor(Activity gallery, ShadowActivity.IntentForResult next, int width, int height) {
        assertEquals("com.huawei.av80.printer_honor.ui.editor.galleryprint.GalleryPrintActivity",
                next.intent.getComponent().getClassName());
        // The request code is the hash of the gallery's class name masked to its low 16 bits, so
        // it lies between 0 and 65535.
        assertEquals(AlbumGalleryActivity.class.getName().hashCode() & 0xFFFF, next.requestCode);
        String path = next.intent.getStringExtra("ARG_RES_PATH");
        assertEquals(new File(gallery.getExternalCacheDir(), "TempPhoto.tmp").getPath(), path);
        assertArrayEquals(new int[]{width, height}, PhotoFlow.size(path));
    }

    @Test
    public void albumPhotoIsHandedToTheEditorAndAnUnreadableOneGivesItsToast() throws Exception {
        // a.jpg is 100 seconds old and b.jpg, which holds only text, is 10 seconds old. The
        // unreadable file is therefore newer and comes first in the album.
        store(PhotoFlow.photo(new File(camera, "a.jpg"), 60, 40, Color.RED, Color.BLUE), 100);
        File broken = new File(camera, "b.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        store(broken, 10);

        AlbumGalleryActivity gallery = open(1, 0).get();
        RecyclerView albums = gallery.findViewById(R.id.RV_Gallery);
        // The album list has three entries with fixed titles, and the camera album is the last.
        assertEquals(3, albums.getAdapter().getItemCount());
        assertEquals(gallery.getString(R.string.A04001_12), title(albums, 0));
        assertEquals(gallery.getString(R.string.A04001_01), title(albums, 1));
        assertEquals(gallery.getString(R.string.A04001_13), title(albums, 2));

        RecyclerView photos = openCameraAlbum(gallery);
        assertEquals(2, photos.getAdapter().getItemCount());

        // Tapping the unreadable photo shows toast T010 and starts nothing.
        tile(photos, 0).performClick();
        assertEquals(gallery.getString(R.string.T010), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivityForResult());

        tile(photos, 1).performClick();
        // The start for result comes after the click returns, so the test waits for it before
        // checking the 60x40 copy.
        until(() -> shadowOf(gallery).peekNextStartedActivityForResult() != null);
        assertHandedToEditor(gallery, shadowOf(gallery).getNextStartedActivityForResult(), 60, 40);
    }

    @Test
    public void openCameraAlbumFollowsTheMediaStoreAndClosesWhenEmptied() throws Exception {
        store(PhotoFlow.photo(new File(camera, "a.jpg"), 60, 40, Color.RED, Color.BLUE), 100);
        ActivityController<AlbumGalleryActivity> controller = open(1, 0);
        AlbumGalleryActivity gallery = controller.get();
        RecyclerView photos = openCameraAlbum(gallery);

        // A photo taken meanwhile by another app shows on return.
        controller.pause();
        store(PhotoFlow.photo(new File(camera, "b.jpg"), 60, 40, Color.RED, Color.BLUE), 10);
        Thread.sleep(200);
        controller.resume();
        // After resume, the open album lists both photos.
        assertEquals(2, photos.getAdapter().getItemCount());

        // Emptied meanwhile, the album closes and the album list stays without tabs.
        controller.pause();
        // With a null selection and null arguments, every image row is deleted.
        app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
        Thread.sleep(200);
        controller.resume();
        shadowOf(gallery.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) gallery.findViewById(R.id.RV_Gallery)).getAdapter().getItemCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void cameraTileTakesAPhotoThroughTheCameraAppAndHandsItOn() throws Exception {
        AppStart.cameraApp(app);

        AlbumGalleryActivity gallery = open(1, 0).get();
        // Tile 0 of the album list is the camera tile. It starts image capture in
        // com.android.camera with request code 999.
        tile(gallery.findViewById(R.id.RV_Gallery), 0).findViewById(R.id.item_img).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals("com.android.camera", capture.intent.getPackage());
        assertEquals(999, capture.requestCode);

        // The camera app writes its photo through the FileProvider URI it was given.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.huawei.av80.printer_honor.fileprovider", output.getAuthority());
        // The shot is drawn in the cache and its bytes are written through the content resolver to
        // the FileProvider URI, as the camera app would do.
        File shot = PhotoFlow.photo(new File(gallery.getCacheDir(), "shot.jpg"), 80, 60, Color.GREEN, Color.YELLOW);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(shot.toPath()));
        }
        // A RESULT_OK for the capture makes the gallery save the shot in DCIM/Camera as IMG_*.jpg,
        // pass it to the media scanner and hand it to the editor at 80x60.
        shadowOf(gallery).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        File[] saved = camera.listFiles((dir, name) -> name.startsWith("IMG_") && name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertArrayEquals(new int[]{80, 60}, PhotoFlow.size(saved[0].getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertHandedToEditor(gallery, shadowOf(gallery).getNextStartedActivityForResult(), 80, 60);
    }

    @Test
    public void albumListFilteredAfterTwoAlbumsWentShowsTheRest() throws Exception {
        store(PhotoFlow.photo(new File(camera, "a.jpg"), 60, 40, Color.RED, Color.BLUE), 100);
        for (String folder : new String[]{Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_PICTURES}) {
            File photo = new File(Environment.getExternalStoragePublicDirectory(folder), "b.jpg");
            store(PhotoFlow.photo(photo, 60, 40, Color.RED, Color.BLUE), 10);
        }
        AlbumGalleryActivity gallery = open(1, 0).get();
        // This removes every row outside the Camera bucket after the list was built, so the list
        // is stale when filterAlbums runs.
        app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "bucket_display_name != ?", new String[]{"Camera"});
        // What the media scan of a camera photo calls: the camera album, third, stays.
        ((GalleryFragment) gallery.getSupportFragmentManager().findFragmentById(R.id.FL_Fragment_Container)).filterAlbums(camera + "/");
        shadowOf(gallery.getMainLooper()).idle();
        // getChildCount counts laid-out rows, and three remain after the filter.
        assertEquals(3, ((RecyclerView) gallery.findViewById(R.id.RV_Gallery)).getChildCount());
    }

    @Test
    public void directGalleryOutlivesAMediaChangeAndACameraPhoto() throws Exception {
        AppStart.cameraApp(app);
        // Uncaught exceptions from any thread are collected instead of ending the run. The earlier
        // handler is restored before the check.
        ArrayList<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Mode 1 opens straight onto photos, and storing a photo while it is open must not crash
        // it.
        AlbumGalleryActivity gallery = open(1, 1).get();
        store(PhotoFlow.photo(new File(camera, "a.jpg"), 60, 40, Color.RED, Color.BLUE), 100);
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(new ArrayList<>(), crashes);

        // takePhoto starts an activity for result, and answering its intent with RESULT_OK, then
        // idling, passes the shot to GalleryPrintActivity.
        gallery.takePhoto();
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(gallery.getMainLooper()).idle();
        assertEquals("com.huawei.av80.printer_honor.ui.editor.galleryprint.GalleryPrintActivity",
                shadowOf(gallery).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void collageModeSelectsUpToSixPhotosAndConfirmsThem() throws Exception {
        // Seven 40x40 photos are aged from 100 down to 94 seconds, so c6 is the newest and listed
        // first, and c0 is seventh.
        for (int i = 0; i < 7; i++) {
            File photo = PhotoFlow.photo(new File(camera, "c" + i + ".jpg"), 40, 40, Color.RED, Color.BLUE);
            store(photo, 100 - i);
        }
        // Print type 4 in mode 3 shows the tabs and a confirm button that stays disabled until a
        // photo is picked.
        AlbumGalleryActivity gallery = open(4, 3).get();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.tabs).getVisibility());
        View confirm = gallery.findViewById(R.id.BT_confirm);
        assertFalse(confirm.isEnabled());

        RecyclerView photos = openCameraAlbum(gallery);
        ArrayList<String> expected = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Clicking all seven tiles selects the first six, c6 down to c1, in that order. The
            // seventh click is refused with toast T004.
            tile(photos, i).performClick();
            if (i < 6) {
                expected.add(new File(camera, "c" + (6 - i) + ".jpg").getPath());
            }
        }
        assertEquals(gallery.getString(R.string.T004), ShadowToast.getTextOfLatestToast());
        RecyclerView strip = gallery.findViewById(R.id.RV_Select);
        // The selection strip holds the six picks, and confirm becomes enabled.
        assertEquals(6, strip.getAdapter().getItemCount());
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        ShadowActivity.IntentForResult next = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals("com.huawei.av80.printer_honor.ui.collage.CollageActivity", next.intent.getComponent().getClassName());
        // Confirm starts CollageActivity with the picked paths, in tap order, under photo_path.
        assertEquals(expected, next.intent.getStringArrayListExtra("photo_path"));
    }
}
