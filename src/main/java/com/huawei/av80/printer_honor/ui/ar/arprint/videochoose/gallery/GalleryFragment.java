/*
 * Queries MediaStore for videos longer than five seconds, newest modified first, and shows them in
 * a three-column grid or, when there are none, an empty-state layout. Videos are loaded in
 * onCreate, before any view exists, so onViewCreated can already choose between the grid and the
 * empty layout. refresh() queries again and either builds the adapter or pushes the new list into
 * the existing one. A tapped item whose name field passes PathValidator goes to the hosting
 * VideoChooseActivity; otherwise a toast is shown.
 */
package com.huawei.av80.printer_honor.ui.ar.arprint.videochoose.gallery;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.file.PathValidator;
import com.huawei.av80.printer_honor.ui.ar.arprint.videochoose.VideoChooseActivity;
import com.huawei.av80.printer_honor.ui.ar.arprint.videochoose.adapter.VideoAdapter;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {

    private final boolean selectable = true;

    private RecyclerView recyclerView;

    private ConstraintLayout emptyLayout;

    /**
     * Stays empty when MediaStore gives no cursor.
     */
    private ArrayList<VideoItem> videos = new ArrayList<>();

    private VideoAdapter adapter;

    /**
     * One toast is kept and reused by showToast, so repeated invalid taps do not queue up several
     * messages.
     */
    private Toast toast;

    /**
     * When set, the hosting activity is closed as soon as this fragment resumes.
     */
    private boolean finishOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading here rather than in onCreateView means the list is filled before onViewCreated
        // reads it; getActivity() is non-null at this point because onCreate runs after the
        // fragment is attached.
        loadVideos();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finishOnResume && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_layout, null);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is only created when videos exist; with none, adapter stays null until
        // refresh() finds some and builds it.
        if (videos.size() > 0) {
            showGallery();
        } else {
            setEmptyVisible(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    private void initViews(View root) {
        initRecyclerView(root);
        initEmptyView(root);
    }

    private void initRecyclerView(View root) {
        recyclerView = root.findViewById(R.id.RV_Gallery);
    }

    private void initEmptyView(View root) {
        emptyLayout = root.findViewById(R.id.CL_empty);
        // The text view is looked up inside emptyLayout, so the empty layout must contain
        // TV_gallery_empty.
        TextView emptyTV = emptyLayout.findViewById(R.id.TV_gallery_empty);
        emptyTV.setText(R.string.A04001_09);
    }

    /**
     * INVISIBLE rather than GONE keeps the empty layout's space reserved while hidden.
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void showGallery() {
        // Each call creates a new adapter around the current list; refresh() calls this only while
        // no adapter exists.
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setOnItemClickListener((v, item) -> {
            // Rejected names only show a toast and are never passed on to the activity.
            if (!PathValidator.isValid(item.name)) {
                showToast(R.string.T011);
            } else {
                // The cast requires the hosting activity to be a VideoChooseActivity.
                assert getActivity() != null;
                ((VideoChooseActivity) getActivity()).onVideoSelected(item.name);
            }
        });

        recyclerView.setAdapter(adapter);
        setupGridLayout();
    }

    private void showToast(int message) {
        // The first call creates and shows the toast. Later calls reuse that toast and show it
        // again only when its view is not on screen, keeping the first call's text whatever
        // message is passed.
        if (toast == null) {
            toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            toast.show();
        } else if (!toast.getView().isShown()) {
            toast.show();
        }
    }

    private void setupGridLayout() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Touches emptyLayout and recyclerView, so it must run after onCreateView; the empty layout is
     * updated before the grid.
     */
    public void refresh() {
        loadVideos();
        setEmptyVisible(videos.size() <= 0);
        if (adapter == null) {
            showGallery();
        } else {
            adapter.setData(videos);
        }
    }

    /**
     * Column indexes below follow this projection: 0 path data, 1 display name, 2 date taken, 3
     * size, 4 duration, so reordering the projection means reordering the constructor arguments
     * too.
     */
    private void loadVideos() {
        String[] projection = new String[]{
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION
        };
        // MediaStore durations are in milliseconds, so 5000 keeps videos longer than five seconds;
        // sorting uses DATE_MODIFIED, not the DATE_TAKEN value stored in each item.
        String selection = MediaStore.Video.Media.DURATION + " > ?";
        String[] selectionArgs = new String[]{"5000"};
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
        final Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        // A null cursor leaves the previous list untouched; otherwise the list is replaced by a
        // new one sized to the row count, so an empty result clears it.
        if (cursor != null) {
            videos = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    VideoItem video = new VideoItem(
                            cursor.getString(1),
                            cursor.getString(0),
                            cursor.getString(2),
                            cursor.getLong(3),
                            cursor.getLong(4));
                    videos.add(video);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }
}
