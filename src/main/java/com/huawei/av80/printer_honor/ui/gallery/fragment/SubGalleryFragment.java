/*
 * Loads the images of one MediaStore bucket as ThumbItems, or every image when the id is 0, newest
 * first, and shows them through SubGalleryAdapter in one of two modes: mode 0 is a three-column
 * grid and mode 1 is a horizontal snapping list with an add button. A cover click toggles between
 * the modes through onItemSelected, and leaving mode 1 restores the button, title and the
 * activity's tabs. Item clicks and the add button check the file's MIME type and hand a path to
 * the activity; outside gallery mode 3 an item click first re-saves the image to a cache file
 * behind a progress dialog. The toolbar shows the folder name in mode 0 and a "position/total"
 * counter in mode 1. onMediaChanged reloads the photos when a change concerns this folder.
 */
package com.huawei.av80.printer_honor.ui.gallery.fragment;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.ImageSaver;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.ui.gallery.AlbumGalleryActivity;
import com.huawei.av80.printer_honor.ui.gallery.adapter.SubGalleryAdapter;
import com.huawei.av80.printer_honor.ui.gallery.model.ThumbItem;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;

import java.util.ArrayList;

/**
 * Fragment showing the images of one gallery folder in a grid. Clicking an image cover
 * switches to a horizontal full-size list with an "add" button for picking the image.
 */
public class SubGalleryFragment extends Fragment {

    private RecyclerView recyclerView;
    private SubGalleryAdapter adapter;
    private Button addButton;
    private PagerSnapHelper snapHelper;

    private ArrayList<ThumbItem> photos;
    private String folderName;
    private int galleryId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before onCreate, and loadPhotos also needs the attached activity
        // for its content resolver.
        galleryId = getArguments().getInt("ARG_GALLERY_ID");
        loadPhotos(galleryId);
        folderName = getArguments().getString("ARG_GALLERY_FOLDER");
        updateTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_layout, null);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here but attached only on entering mode 1 and detached on leaving it.
        snapHelper = new PagerSnapHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        recyclerView.setAdapter(null);

        assert getActivity() != null;
        // On detach, the toolbar title goes back to the fixed resource string, replacing this
        // folder's name.
        setTitle(getString(R.string.A04001_00));
    }

    private void bindViews(View view) {
        bindRecyclerView(view);
        bindAddButton(view);
    }

    private void bindRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.RV_Gallery);
        // The adapter is built from the photos loaded in onCreate, so loadPhotos must run before
        // the view is created.
        adapter = new SubGalleryAdapter(getContext(), photos);
        recyclerView.setAdapter(adapter);
        updateLayoutManager();

        // ARG_ENABLE_SINGLE decides whether covers are shown when the grid first appears.
        adapter.setShowCover(getArguments().getBoolean("ARG_ENABLE_SINGLE"));
        adapter.notifyDataSetChanged();
        adapter.setListener(new SubGalleryAdapter.SubGalleryListener() {
            @Override
            public void onItemClick(int position, ThumbItem item) {
                if (getActivity() != null) {
                    // The MIME type is worked out again from the file path, not taken from the
                    // mime_type column read in loadPhotos.
                    String mimeType = DisplayUtils.getMimeType(item.path);
                    if(!DisplayUtils.isSupportedType(mimeType)){
                        Logger.e("SubGalleryFragment", "onImageSelect not support type: " + mimeType);
                        ((AlbumGalleryActivity) getActivity()).showToast(R.string.T010);
                    }else{
                        // In gallery mode 3 the original path is passed on as is; in every other
                        // mode interaction is disabled and the image is decoded and re-saved
                        // first.
                        if(((AlbumGalleryActivity) getActivity()).getGalleryMode()!= 3){
                            ((AlbumGalleryActivity) getActivity()).disableInteraction();
                            // Both branches write to the same file, <external cache
                            // dir>/TempPhoto.tmp, so each pick overwrites the previous copy.
                            final String filename = "/TempPhoto.tmp";
                            final String path = getActivity().getApplication().getExternalCacheDir() + filename;
                            // The two branches differ only in the last argument passed to save:
                            // false for types isDirectSaveType accepts, true for the rest.
                            if(DisplayUtils.isDirectSaveType(mimeType)){
                                final ProgressBarDialog progressBarDialog = new ProgressBarDialog();
                                progressBarDialog.show(getActivity().getSupportFragmentManager(), "progressbar");
                                // When saving finishes, the dialog is dismissed and the cache
                                // path, not the original, goes to the activity; the callback's uri
                                // is not used.
                                new ImageSaver(mediaUri -> {
                                    progressBarDialog.dismiss();
                                    ((AlbumGalleryActivity) getActivity()).dispatchPhotoPath(path);
                                }).save(BitmapFactory.decodeFile(item.path), path, false, false);
                            }else{
                                final ProgressBarDialog progressBarDialog = new ProgressBarDialog();
                                progressBarDialog.show(getActivity().getSupportFragmentManager(), "progressbar");
                                new ImageSaver(mediaUri -> {
                                    progressBarDialog.dismiss();
                                    ((AlbumGalleryActivity) getActivity()).dispatchPhotoPath(path);
                                }).save(BitmapFactory.decodeFile(item.path), path, false, true);
                            }
                        }else{
                            ((AlbumGalleryActivity) getActivity()).dispatchPhotoPath(item.path);
                        }
                    }
                }
            }

            @Override
            public void onCoverClick(int position) {
                onItemSelected(position);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The counter is shown only in mode 1, both while scrolling and on settling. For
                // example, first visible position 4 in a list of 10 gives "5/10".
                if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter.getMode() == 1) {
                    setTitle((getCurrentPosition() + 1) + "/" + adapter.getItemCount());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (adapter.getMode() == 1) {
                    setTitle((getCurrentPosition() + 1) + "/" + adapter.getItemCount());
                }
            }
        });
    }

    private void bindAddButton(View view) {
        addButton = view.findViewById(R.id.BT_add_image);
        addButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                // The add button is visible only in mode 1, so the current position is the first
                // visible item of the horizontal list.
                String path = adapter.getItem(getCurrentPosition()).path;
                String mimeType = DisplayUtils.getMimeType(path);
                if(!DisplayUtils.isSupportedType(mimeType)){
                    Logger.e("SubGalleryFragment", "onclick button not support type: " + mimeType);
                    ((AlbumGalleryActivity) getActivity()).showToast(R.string.T010);
                }else{
                    ((AlbumGalleryActivity) getActivity()).dispatchPhotoPath(path);
                }
            }
        });
    }

    /**
     * INVISIBLE keeps the button's space in the layout while it is hidden.
     */
    private void setAddButtonVisible(boolean visible) {
        if (visible) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.INVISIBLE);
        }
    }

    private void onItemSelected(int position) {
        // Mode 0 is the three-column grid with covers. Mode 1 is the horizontal list with the add
        // button. The activity's tabs are hidden while in mode 1 and, in gallery mode 3, shown
        // again after leaving it.
        if (adapter.getMode() == 0) {
            ((AlbumGalleryActivity) getActivity()).setTabsVisible(false);
            // The mode is set before updateLayoutManager at the end of this method, because that
            // method picks the layout manager from the mode.
            adapter.setMode(1);
            adapter.setShowCover(false);
            setAddButtonVisible(true);
            // The snap helper makes the horizontal list settle on one item at a time.
            snapHelper.attachToRecyclerView(recyclerView);
        } else {
            leaveSelectionMode();
        }
        // A new layout manager loses the scroll position, so after the data refresh the list
        // scrolls back to the clicked item to keep it in view.
        updateLayoutManager();
        adapter.notifyDataSetChanged();
        scrollToPosition(position);
    }

    /**
     * setShowCover affects items bound later, and the loop updates the views already attached,
     * which are not bound again.
     */
    public void setSelectionMode(boolean mode) {
        adapter.setShowCover(mode);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View view = recyclerView.getChildAt(i);
            adapter.setCoverVisible(recyclerView.getChildViewHolder(view), mode);
        }
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    public int getMode() {
        return adapter.getMode();
    }

    /**
     * Returns to the grid from outside, doing the same steps as the mode-1 branch of
     * onItemSelected, but without scrolling.
     */
    public void resetLayout() {
        leaveSelectionMode();
        updateLayoutManager();
        adapter.notifyDataSetChanged();
    }

    private void leaveSelectionMode() {
        adapter.setMode(0);
        adapter.setShowCover(true);
        setAddButtonVisible(false);
        updateTitle();
        // Passing null detaches the snap helper, so the grid scrolls freely again.
        snapHelper.attachToRecyclerView(null);
        ((AlbumGalleryActivity) getActivity()).setTabsVisible(((AlbumGalleryActivity) getActivity()).getGalleryMode() == 3);
    }

    private void updateTitle() {
        setTitle(folderName);
    }

    private void setTitle(String title) {
        if (getActivity() != null) {
            ((AlbumGalleryActivity) getActivity()).setToolbarTitle(title);
        }
    }

    /**
     * The casts match the manager that updateLayoutManager installed for each mode;
     * GridLayoutManager extends LinearLayoutManager, so both branches make the same call.
     */
    public int getCurrentPosition() {
        return adapter.getMode() == 0 ?
                ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() :
                ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private void updateLayoutManager() {
        if (adapter.getMode() == 0) {
            // A new manager is created on every call rather than reused.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * Listen to however a path is changed in the gallery. If the change is relevant to
     * this gallery fragment, update its view and adapter.
     *
     * @param path folder path, matched against this fragment's bucket id
     */
    public void onMediaChanged(String path) {
        // The folder is matched by its bucket id, the hash of its lower-cased path, since known
        // folders show a translated title. The all-images folder reloads on any change.
        if (path.toLowerCase().hashCode() == galleryId || folderName.equals(getString(R.string.A04001_01))) {
            loadPhotos(galleryId);
            // If the folder is now empty, the activity is asked to clear the gallery fragment and
            // mode 1 is left.
            if(photos.size()==0){
                if(getActivity() != null){
                    ((AlbumGalleryActivity) getActivity()).clearGalleryFragment();
                }
                leaveSelectionMode();
            }else{
                // Otherwise the adapter is given the freshly loaded list.
                adapter.replaceItems(photos);
            }
        }
    }

    private void loadPhotos(int id) {
        String where;
        String[] selectionArgs;
        // Id 0 means no filter, so every image is loaded. For example, id 12345 gives "bucket_id =
        // ?" with the argument "12345".
        if (id == 0) {
            where = null;
            selectionArgs = null;
        } else {
            where = "bucket_id = ?";
            selectionArgs = new String[1];
            selectionArgs[0] = "" + id;
        }
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "_display_name", "datetaken", "_size", "mime_type"}, where, selectionArgs,
                "date_modified DESC");
        if (cursor != null) {
            // photos is replaced only when the query returns a cursor; with a null cursor it keeps
            // its previous value.
            photos = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    if (DisplayUtils.isSupportedType(cursor.getString(4))) {
                        // Each ThumbItem is built from the path, display name, MIME type and size,
                        // plus a null last argument.
                        photos.add(new ThumbItem(cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(4),
                                cursor.getLong(3),
                                null
                        ));
                    } else {
                        Logger.d("SubGalleryFragment", "not supported file:" + cursor.getString(1) + ",type:" + cursor.getString(4));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }
}
