/*
 * Builds the list of image albums from MediaStore and shows it as a two-column grid. loadAlbums
 * fills the albums list with a fixed entry at index 0, an all-images entry at index 1 when any
 * image rows exist, then one entry per bucket, and moves buckets with recognised names to index 2
 * onward in a set priority. The same list backs the GalleryAdapter created in setupAlbumGrid;
 * refresh and filterAlbums rebuild it and push it to that adapter. Clicking index 0 asks the
 * activity to take a photo and any other index opens that folder, and both release the adapter's
 * camera. onResume restarts the adapter's camera unless pendingRefresh is set, and onPause
 * releases it.
 */
package com.huawei.av80.printer_honor.ui.gallery.fragment;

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

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.DisplayUtils;
import com.huawei.av80.printer_honor.ui.gallery.AlbumGalleryActivity;
import com.huawei.av80.printer_honor.ui.gallery.adapter.GalleryAdapter;
import com.huawei.av80.printer_honor.ui.gallery.model.TypedItem;

import java.util.ArrayList;
import java.util.Collections;

public class GalleryFragment extends Fragment {
    private RecyclerView recyclerView;
    private GalleryAdapter adapter;
    private ArrayList<TypedItem> albums;
    private ConstraintLayout emptyLayout;
    /**
     * When true, the next onResume skips restartCamera once and clears this flag again.
     */
    private boolean pendingRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Albums are loaded before any view exists, so onViewCreated can choose between the grid
        // and the empty layout; this needs the hosting activity, because loadAlbums queries its
        // content resolver.
        loadAlbums();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes of the root element are not applied against
        // the container.
        View view = inflater.inflate(R.layout.gallery_layout, null);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list comes from loadAlbums in onCreate, and the fixed entry is added there before
        // the query.
        if(albums.size()>0){
            setupAlbumGrid();
        }else{
            // With no albums, the activity's select panel is removed and the empty layout is shown
            // instead of the grid.
            assert getActivity() != null;
            ((AlbumGalleryActivity) getActivity()).removeSelectPanel();
            setEmptyVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("GalleryFragment","onResume:"+pendingRefresh);
        if (!pendingRefresh) {
            adapter.restartCamera();
        } else {
            setPendingRefresh(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("GalleryFragment","onPause");
        adapter.releaseCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the adapter so the RecyclerView no longer holds it after the fragment leaves its
        // activity.
        recyclerView.setAdapter(null);
    }

    private void bindViews(View view) {
        bindRecyclerView(view);
        bindEmptyView(view);
    }

    private void bindRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.RV_Gallery);
    }

    private void bindEmptyView(View view) {
        emptyLayout = view.findViewById(R.id.CL_empty);
        TextView emptyView = emptyLayout.findViewById(R.id.TV_gallery_empty);
        emptyView.setText(R.string.A04001_07);
    }

    /**
     * INVISIBLE hides the empty layout but keeps the space it takes up.
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    /**
     * Rebuilds the whole album list and passes it to the adapter together with the changed path,
     * so the adapter receives the new list.
     */
    public void filterAlbums(String path) {
        loadAlbums();
        adapter.updateSubGallery(albums, path);
    }

    public void refresh() {
        loadAlbums();
        adapter.replaceItems(albums);
    }

    private void setupAlbumGrid() {
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GalleryAdapter(getContext(), albums);
        recyclerView.setAdapter(adapter);
        // The callback gets the clicked position and that album's bucket id.
        adapter.setItemClickListener((position, bucketId) -> {
            if(position == 0){
                assert getActivity() != null;
                ((AlbumGalleryActivity)getActivity()).takePhoto();
                adapter.releaseCamera();
            }else{
                // Other positions open that folder, using the album's display name (possibly
                // renamed in loadAlbums) as its title.
                assert getActivity() != null;
                ((AlbumGalleryActivity)getActivity()).showFolder(albums.get(position).name,bucketId);
                adapter.releaseCamera();
            }
        });
    }

    /**
     * 返回图库的文件夹列表
     *
     * @return Album path list.
     */
    public ArrayList<String> getAlbumPaths() {
        // Turns each album's sample image path into its directory; for example
        // "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera". The entry with an empty path,
        // such as the fixed one at index 0, is skipped.
        final ArrayList<String> paths = new ArrayList<>();
        for (TypedItem item : albums) {
            if (!item.path.equals("")) {
                String path = item.path.substring(0, item.path.lastIndexOf("/"));
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * 加载文件夹，并将文件夹按照指定优先级排序
     */
    private void loadAlbums() {
        // Rows are sorted by bucket name, then bucket id, then newest first, so each bucket's rows
        // are contiguous and its first supported row is its newest supported image, which becomes
        // the album's path.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "bucket_display_name", "bucket_id", "mime_type", "date_modified"}, null, null,
                "bucket_display_name ASC, bucket_id ASC, date_modified DESC");

        albums = new ArrayList<>();
        TypedItem comprehensiveAlbum;
        TypedItem oldAlbum = null;

        // Index 0 always holds the fixed entry, with an empty path and bucket id 0.
        albums.add(new TypedItem("", getString(R.string.A04001_12), "", 0));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Index 1 is the all-images entry. Its count is the full row count, including
                // unsupported types. Its path starts as the first row's image.
                comprehensiveAlbum = new TypedItem(cursor.getString(0), getString(R.string.A04001_01), "", 0);
                comprehensiveAlbum.count = cursor.getCount();
                albums.add(comprehensiveAlbum);

                // Seeds the newest-date tracker with the first row's date, which may belong to a
                // row of an unsupported type.
                long maxDataModify = cursor.getLong(4);
                while (!cursor.isAfterLast()) {
                    if (DisplayUtils.isSupportedType(cursor.getString(3))) {
                        // A new bucket id starts a new album, and later supported rows of the
                        // same id only increment its count.
                        if (oldAlbum == null || oldAlbum.bucketId != cursor.getInt(2)) {
                            oldAlbum = new TypedItem(cursor.getString(0), cursor.getString(1), "", cursor.getInt(2));
                            albums.add(oldAlbum);
                            // Only the first supported row of each bucket is compared. That row is
                            // the bucket's newest supported image, so this finds the newest one
                            // overall and moves the all-images cover to it.
                            if (cursor.getLong(4) > maxDataModify) {
                                maxDataModify = cursor.getLong(4);
                                comprehensiveAlbum.path = cursor.getString(0);
                            }

                        } else {
                            // Later rows of the same bucket only add to the count; they never
                            // change the album's path.
                            oldAlbum.count++;
                        }
                    } else {
                        Logger.d("GalleryFragment", "not supported file:" + cursor.getString(0) + ",type:" + cursor.getString(3));
                    }
                    cursor.moveToNext();
                }
            }
            // Closed whether or not it held any rows.
            cursor.close();
        }

        //粘出自定义文件夹
        ArrayList<TypedItem> selectedAlbums = new ArrayList<>();
        // An entry's index in this array is its priority, and the renamed albums are sorted by it.
        final String[] strings = {getString(R.string.A04001_13),
                getString(R.string.A04001_temp_01),
                getString(R.string.A04001_temp_02),
                getString(R.string.A04001_temp_03),
                getString(R.string.A04001_temp_04),
                getString(R.string.A04001_temp_05),
                getString(R.string.A04001_temp_06)};//Camera>截屏>下载>杂志>图片>weixin>蓝牙
        // i advances only in the default branch, because removing the item at i shifts the next
        // one into i. For [fixed, all, Camera, X], Camera is removed at 2 and X is then checked at
        // 2.
        for (int i = 0; i < albums.size(); ) {
            TypedItem item = albums.get(i);
            // Bucket names are matched lower-cased, and both "wechat" and "weixin" map to the same
            // entry.
            switch (item.name.toLowerCase()) {
                case "camera":
                    // Renaming happens before sorting, because the comparator finds priorities by
                    // the new names.
                    item.name = strings[0];
                    break;
                case "screenshots":
                    item.name = strings[1];
                    break;
                case "download":
                    item.name = strings[2];
                    break;
                case "magazineunlock":
                    item.name = strings[3];
                    break;
                case "pictures":
                    item.name = strings[4];
                    break;
                case "wechat":
                case "weixin":
                    item.name = strings[5];
                    break;
                case "bluetooth":
                    item.name = strings[6];
                    break;
                default:
                    i++;
                    continue;
            }
            albums.remove(item);
            selectedAlbums.add(item);
        }
        //自定义优先级排序
        Collections.sort(selectedAlbums, (o1, o2) -> {
            // Each item's priority is the index of its name in strings. Collections.sort is
            // stable, so two buckets with the same name keep their query order.
            int priority1 = 0;
            int priority2 = 0;

            for (int i = 0; i < strings.length; i++) {
                if (strings[i].equals(o1.name)) {
                    priority1 = i;
                }

                if (strings[i].equals(o2.name)) {
                    priority2 = i;
                }
            }

            return priority1 - priority2;
        });
        // The guard is needed because, when the query found no rows, albums holds only the fixed
        // entry, and addAll at index 2 on a list of size 1 would throw. When any bucket was moved,
        // the all-images entry exists, so index 2 is valid.
        if (selectedAlbums.size() > 0) {
            // Places the prioritised albums right after the fixed and all-images entries.
            albums.addAll(2, selectedAlbums);
        }
    }
}
