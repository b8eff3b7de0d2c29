/*
 * Photo picker screen that hosts an album list, a per-album picture grid and, in mode 3, a
 * selection panel with two tabs. galleryMode from the launching intent decides the first
 * fragments: 0 shows albums, 1 opens album galleryId directly, 3 shows albums plus the selection
 * panel. A picked or captured photo goes through dispatchPhotoPath, which in mode 3 adds it to the
 * selection or opens a single collage depending on the tab, and otherwise starts a print job. A
 * content observer on a background thread only marks the gallery stale, and onResume does the
 * refresh.
 */
package com.huawei.av80.printer_honor.ui.gallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.StorageUtils;
import com.huawei.av80.printer_honor.util.job.PrintJobManager;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.collage.SingleCollageActivity;
import com.huawei.av80.printer_honor.ui.gallery.fragment.GalleryFragment;
import com.huawei.av80.printer_honor.ui.gallery.fragment.SelectFragment;
import com.huawei.av80.printer_honor.ui.gallery.fragment.SubGalleryFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlbumGalleryActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    private static final String TAG = "AlbumGalleryActivity";

    /**
     * 0, 1 and 3 are the handled values; 0 is also what back presses and clearGalleryFragment
     * restore, except in mode 3, which keeps its value.
     */
    private int galleryMode = 0;
    private int galleryId = 0;
    private String folderName;
    private Toast toast;

    private GalleryFragment albumFragment;
    private SubGalleryFragment galleryFragment;
    private SelectFragment selectFragment;
    /**
     * Set on the observer thread, then read and cleared on the main thread in onResume.
     */
    private boolean needsRefresh = false;

    private ImageChangeObserver observer;

    /**
     * Guarded by the activity's monitor: setPendingPaths writes it and refreshGallery copies it
     * under the same lock.
     */
    private ArrayList<String> pendingPaths;
    private HandlerThread observerThread;
    private Toolbar toolbar;
    TabLayout tabLayout;
    /**
     * Camera output file, set by createTempImageFile and then moved or deleted in
     * onActivityResult.
     */
    private File tempFile;
    /**
     * Null leaves the capture intent unrestricted to any one package.
     */
    private String cameraPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves observer null, so onDestroy skips its cleanup.
        if (!checkAndRequestPermissions()) {
            Logger.info(TAG, "onCreate checkStorageAndCameraPermission FALSE!");
            finish();
            return;
        }

        setContentView(R.layout.activity_album_gallery);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        tabLayout = findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Logger.info(TAG, "onTabSelected " + tab.getPosition());
                onTabChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Logger.info(TAG, "onTabUnselected " + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Logger.info(TAG, "onTabReselected " + tab.getPosition());
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            galleryMode = bundle.getInt("ARG_GALLERY_MODE", 0);
            // Tabs show only in mode 3; elsewhere every tab check is reached only after a mode-3
            // test.
            setTabsVisible(galleryMode == 3);
            galleryId = bundle.getInt("ARG_GALLERY_ID", 0);
            // Defaults to an empty string, while the title below falls back to a resource string
            // instead.
            folderName = bundle.getString("ARG_GALLERY_FOLDER", "");
            setToolbarTitle(bundle.getString("ARG_GALLERY_FOLDER", getString(R.string.A04001_00)));
        } else {
            setToolbarTitle(getString(R.string.A04001_00));
        }
        showInitialFragment();

        pendingPaths = new ArrayList<>();
        observerThread = new HandlerThread("ImageListener");
        observerThread.start();
        // Observer callbacks run on the "ImageListener" thread. They only set a flag and copy
        // album paths, when an album list exists (mode 1 has none); the refresh itself waits
        // until onResume.
        final Handler handler = new Handler(observerThread.getLooper());
        observer = new ImageChangeObserver(handler, () -> {
            needsRefresh = true;
            if (albumFragment != null) {
                setPendingPaths(albumFragment.getAlbumPaths());
            }
        });
        getContentResolver().registerContentObserver(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag may have been set while the activity was in the background, so changes
        // collected in the meantime are applied once on return.
        if (needsRefresh) {
            refreshGallery();
            needsRefresh = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is null when onCreate stopped at the permission check, and in that case the
        // thread was never started either.
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observerThread.quit();
        }
    }

    @Override
    public void onBackPressed() {
        // In the single-picture list (mode 1), back returns to the grid at the current position
        // instead of leaving the screen.
        if (galleryFragment != null && galleryFragment.getMode() == 1) {
            int position = galleryFragment.getCurrentPosition();
            galleryFragment.resetLayout();
            galleryFragment.scrollToPosition(position);
        } else {
            // Mode 3 keeps its value; any other mode is reset to 0 before the activity handles the
            // back press.
            if (galleryMode != 3) {
                galleryMode = 0;
            }
            super.onBackPressed();
            ActivityTransitions.applyExitTransition(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.verbose(TAG, "onActivityResult , requestCode: " + requestCode + " , resultCode: " + resultCode);
        // Request code 3, or this class name's hash code masked to 16 bits (e.g. 0x1234ABCD gives
        // 0xABCD), with RESULT_OK: pass the result on and close.
        if ((requestCode == 3 || requestCode == (getClass().getName().hashCode() & 0xffff)) && (resultCode == RESULT_OK)) {
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == 999 && resultCode == RESULT_OK) {
            // photo taken with the camera app

            if (galleryMode != 3 && albumFragment != null) {
                // Outside mode 3 the album list is marked for refresh, since a new picture is
                // about to land in the camera folder.
                albumFragment.setPendingRefresh(true);
            }
            String pathPicture;
            String pathAppCache = getApplication().getExternalCacheDir() + "/" + "TempPhoto" + ".tmp";
            try {
                // The copy in the app cache is what gets dispatched unless the direct case below
                // applies; a failed copy is only printed and the flow continues.
                StorageUtils.copyFile(tempFile, new File(pathAppCache));
            } catch (IOException e) {
                e.printStackTrace();
            }

            File pathFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/");
            if (!pathFile.exists()) {
                boolean boolMkdirs = pathFile.mkdirs();
                Logger.verbose(TAG, "onActivityResult mkdirs:" + boolMkdirs);
            }
            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
            Date date = new Date();
            // The capture is renamed into the camera folder as IMG_ followed by the date and time
            // in yyyyMMdd_HHmmss form, with a .jpg extension.
            pathPicture = pathFile + "/" + "IMG_" + timeStampFormat.format(date) + ".jpg";
            boolean renamed = tempFile.renameTo(new File(pathPicture));
            Logger.verbose(TAG, "onActivityResult rename:" + renamed + " , path: " + pathPicture);
            // True only in mode 3 on the first tab; in that case the photo is dispatched by its
            // new camera-folder path after the media scan, not at once by the cache copy.
            boolean directlyDispatch = galleryMode == 3 && !isSecondTabSelected();
            if (!directlyDispatch) {
                onCapturedPhoto(pathAppCache);
            }
            // Runs after scanMedia reports back: the album list receives the camera folder path
            // with a trailing slash, and the direct dispatch waits for this point.
            StorageUtils.scanMedia(this, pathPicture, () -> {
                if (albumFragment != null) {
                    albumFragment.filterAlbums(pathFile + "/");
                }
                if (directlyDispatch) {
                    onCapturedPhoto(pathPicture);
                }
            });

        } else if (tempFile != null) {
            // Any other result, such as a cancelled capture, deletes the unused camera output
            // file.
            boolean deleted = tempFile.delete();
            Logger.verbose(TAG, "onActivityResult delete:" + deleted);
        }
    }

    private void showInitialFragment() {
        switch (galleryMode) {
            case 0:
                showAlbumFragment();
                break;
            case 1:
                showGalleryFragment(galleryId);
                break;
            case 3:
                showAlbumFragment();
                showSelectPanel();
                break;
        }
    }

    /**
     * The album list is refreshed first. The loop walks a copy, taken under the same lock as
     * setPendingPaths on the observer thread, so replacing the contents does not affect it.
     */
    private void refreshGallery() {
        if (albumFragment != null) {
            albumFragment.refresh();
        }
        List<String> paths;
        synchronized (this) {
            paths = new ArrayList<>(pendingPaths);
        }
        for (String pendingPath : paths) {
            if (galleryFragment != null && galleryFragment.isVisible()) {
                galleryFragment.onMediaChanged(pendingPath);
            }
        }
    }

    /**
     * Replaces the contents in place under the activity's lock; the observer thread calls this
     * with the album fragment's paths.
     */
    public synchronized void setPendingPaths(ArrayList<String> paths) {
        pendingPaths.clear();
        pendingPaths.addAll(paths);
    }

    public void dispatchPhotoPath(String path) {
        // In mode 3 with the second tab chosen, the picture opens in a single collage; on the
        // first tab it joins the selection unless six are already chosen.
        if (galleryMode == 3) {
            if (isSecondTabSelected()) {
                openSingleCollage(path);
            } else if (!isSelectionFull()) {
                selectFragment.addImage(path);
            }
        } else {
            // Outside mode 3, the single path goes to the print job manager under ARG_RES_PATH.
            Bundle bundle = new Bundle();
            bundle.putString("ARG_RES_PATH", path);
            PrintJobManager.getInstance().setArguments(bundle);
            PrintJobManager.getInstance().start(this);
        }
    }

    private File createTempImageFile() throws IOException {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        String fileName = "IMG_" + timeStampFormat.format(new Date());
        File tempDir = getExternalCacheDir();
        // A null suffix makes createTempFile end the name with .tmp; the file is kept in tempFile
        // for onActivityResult.
        tempFile = File.createTempFile(fileName, null, tempDir);
        return tempFile;
    }

    public void takePhoto() {
        disableInteraction();
        cameraPackage=null;
        Intent intentToCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intentToCamera, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfoList.size() > 0) {
            DisplayUtils.init();
            // The callback runs before findCameraApp returns, so cameraPackage is already set when
            // setPackage is called below.
            CameraAppResolver.findCameraApp(resolveInfoList, (found, cameraPkgName) -> {
                Logger.info("intentToCamera", "checkResult:" + found + "," + cameraPkgName);
                if (found == true) {
                    cameraPackage = cameraPkgName;
                }
            });
        }

        // No capture starts when no activity handles the intent or the temp file could not be
        // created.
        if (intentToCamera.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createTempImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (photoFile != null) {

                // The authority string must match a FileProvider declared for this app, so that
                // the camera app can write to the cache file through the URI.
                Uri photoUri = FileProvider.getUriForFile(this, "com.huawei.av80.printer_honor.fileprovider", photoFile);
                intentToCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                intentToCamera.setPackage(cameraPackage);
                // Request code 999 is the value onActivityResult matches for captures.
                startActivityForResult(intentToCamera, 999);
            }
        }
    }

    private void onCapturedPhoto(String pathAppCache) {
        dispatchPhotoPath(pathAppCache);
    }

    public void sendPhotoList(ArrayList<String> result) {
        disableInteraction();
        Bundle bundle = new Bundle();
        // Lists go under photo_path, whereas dispatchPhotoPath passes a single photo under
        // ARG_RES_PATH.
        bundle.putStringArrayList("photo_path", result);
        PrintJobManager.getInstance().setArguments(bundle);
        PrintJobManager.getInstance().start(this);
    }

    public void openSingleCollage(String path) {
        disableInteraction();
        Intent intent = new Intent(this, SingleCollageActivity.class);
        intent.putExtra("ARG_RES_PATH", path);
        startActivity(intent);
    }

    private void showAlbumFragment() {
        albumFragment = new GalleryFragment();
        // The fragment is added rather than replaced and is not put on the back stack, so a back
        // press from the album list leaves the activity.
        getSupportFragmentManager().beginTransaction().add(R.id.FL_Fragment_Container, albumFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * Opens one album: its title becomes the folder name the gallery fragment shows.
     */
    public void showFolder(String title, int bucketId) {
        folderName = title;
        showGalleryFragment(bucketId);
    }

    public void showGalleryFragment(int bucketId) {
        // A visible gallery fragment is kept as is, so repeated taps do not stack copies.
        if (galleryFragment == null || !galleryFragment.isVisible()) {
            Bundle bundle = new Bundle();
            galleryFragment = new SubGalleryFragment();
            bundle.putInt("ARG_GALLERY_ID", bucketId);
            bundle.putString("ARG_GALLERY_FOLDER", folderName);
            // Single mode is enabled only in mode 3 with the first tab chosen.
            bundle.putBoolean("ARG_ENABLE_SINGLE", galleryMode == 3 && !isSecondTabSelected());
            galleryFragment.setArguments(bundle);
            // It goes on the back stack, so a back press pops it and the album list shows again.
            getSupportFragmentManager().beginTransaction().replace(R.id.FL_Fragment_Container, galleryFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).commit();
        }
    }

    public void showSelectPanel() {
        findViewById(R.id.FL_Select_Container).setVisibility(View.VISIBLE);
        // A new SelectFragment replaces any previous one in the container; isSelectionFull and
        // dispatchPhotoPath use this instance.
        selectFragment = new SelectFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.FL_Select_Container, selectFragment).commit();
    }

    public void removeSelectPanel() {
        if (galleryMode == 3) {
            // In other modes selectFragment is never created, so nothing is removed.
            getSupportFragmentManager().beginTransaction().remove(selectFragment).commit();
        }
    }

    public void clearGalleryFragment() {
        getSupportFragmentManager().popBackStack();
        // The reference is cleared, so showGalleryFragment builds a new fragment next time and
        // onBackPressed no longer consults it.
        galleryFragment = null;
        if (galleryMode != 3) {
            galleryMode = 0;
        }
    }

    public boolean isSecondTabSelected() {
        // Position 0 is the first tab; any other position counts as the second.
        return tabLayout.getSelectedTabPosition() != 0;
    }

    public void onTabChanged() {
        boolean isSecondTabSelected = isSecondTabSelected();
        if (galleryFragment != null && galleryFragment.isVisible()) {
            // Selection mode stays on only while the first tab is chosen.
            galleryFragment.setSelectionMode(!isSecondTabSelected);
        }
        FrameLayout flSelect = findViewById(R.id.FL_Select_Container);
        if (isSecondTabSelected) {
            // Leaving the first tab clears the chosen pictures and hides their panel; this uses
            // selectFragment, which exists only in mode 3, the one mode where the tabs are shown.
            selectFragment.clearSelection();
            flSelect.setVisibility(View.GONE);
        } else {
            flSelect.setVisibility(View.VISIBLE);
        }
    }

    public void setTabsVisible(boolean visible) {
        tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showToast(int resId) {
        // A single Toast is reused, and a new message is ignored while the previous one is still
        // on screen.
        if (toast == null) {
            toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
            toast.show();
        } else if (!toast.getView().isShown()) {
            toast.setText(resId);
            toast.show();
        }
    }

    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public boolean isSelectionFull() {
        // Only mode 3 has a limit: six or more chosen pictures count as full and show a notice,
        // and in other modes selectFragment is never touched.
        if (galleryMode == 3 && selectFragment.getSelectedCount() >= 6) {
            showToast(R.string.T004);
            return true;
        }
        return false;
    }

    public int getGalleryMode() {
        return galleryMode;
    }

    @Override
    public boolean checkAndRequestPermissions() {
        boolean isWriteStorageDenied = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean isAccessCameraDenied = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        // Only checks and asks for nothing: it returns true just when write-storage and camera
        // permissions are both granted.
        return isWriteStorageDenied || isAccessCameraDenied ? false : true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Both items are only logged and reported as handled; any other item returns false.
            case R.id.item_1: {
                Logger.verbose(TAG, "R.id.item_1 click");
                return true;
            }
            case R.id.item_2: {
                Logger.verbose(TAG, "R.id.item_2 click");
                return true;
            }
        }
        return false;
    }
}
