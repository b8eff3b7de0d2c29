/*
 * Runs the selection panel: a horizontal SelectAdapter list of chosen image paths, a count icon
 * and a confirm button. The adapter reports the selection count through its listener, and the
 * fragment stores it, enables the confirm button only for 1 to 6 photos, and shows the matching
 * numbered icon. addImage and clearSelection pass straight to the adapter, and confirm hands the
 * adapter's paths to the activity's sendPhotoList. On resume, paths whose files no longer exist
 * are dropped.
 */
package com.huawei.av80.printer_honor.ui.gallery.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.gallery.AlbumGalleryActivity;
import com.huawei.av80.printer_honor.ui.gallery.adapter.SelectAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A selection panel fragment with a horizontal image list of {@link SelectAdapter},
 * a selection count icon and a confirmation button.
 */
public class SelectFragment extends Fragment {
    private RecyclerView recyclerView;
    private SelectAdapter adapter;
    private Button confirmButton;
    private ImageView countIcon;

    /**
     * The number of photos currently selected.
     */
    private int selectedCount = 0;
    /**
     * Index count-1 gives the icon for a count, so it covers counts 1 to 6 and must be filled in
     * onCreate before the listener first runs.
     */
    private ArrayList<Integer> countIcons = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        countIcons.add(R.drawable.ic_one);
        countIcons.add(R.drawable.ic_two);
        countIcons.add(R.drawable.ic_three);
        countIcons.add(R.drawable.ic_four);
        countIcons.add(R.drawable.ic_five);
        countIcons.add(R.drawable.ic_six);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Removing through the iterator allows entries to be dropped while iterating over the
            // list from getPaths.
            Iterator<String> iterator = adapter.getPaths().iterator();
            while (iterator.hasNext()) {
                if (!new File(iterator.next()).exists()) {
                    iterator.remove();
                    // The adapter is notified after each removal, so one resume that drops several
                    // paths notifies it several times.
                    adapter.notifyChanged();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_layout, null);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        recyclerView.setAdapter(null);
    }

    private void bindViews(View view) {
        bindRecyclerView(view);
        bindCountIcon(view);
        bindConfirmButton(view);
    }

    @SuppressLint("SetTextI18n")
    private void bindRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.RV_Select);
        adapter = new SelectAdapter(getContext());
        adapter.setListener(
                (count) -> {
                    setSelectedCount(count);
                    updateConfirmButton();
                    // For example, count 3 shows countIcons.get(2), the third icon; count 0 passes
                    // resource 0, which clears the image.
                    countIcon.setImageResource(count == 0?0:countIcons.get(count-1));
                }
        );
        recyclerView.setAdapter(adapter);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    @SuppressLint("SetTextI18n")
    private void bindCountIcon(View view) {
        countIcon = view.findViewById(R.id.IV_select_count);
    }

    private void bindConfirmButton(View view) {
        confirmButton = view.findViewById(R.id.BT_confirm);
        // Starts disabled; only the adapter listener, through updateConfirmButton, can enable it.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(v -> {
            assert getActivity() != null;
            ((AlbumGalleryActivity) getActivity()).sendPhotoList(adapter.getPaths());
        });
    }

    public void addImage(String path) {
        adapter.addPath(path);
        // Scrolls to the last position of the list after adding the path.
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }

    public void clearSelection() {
        adapter.clearPaths();
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    private void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    /**
     * Confirm button is enabled only if the number of photos selected is in [1, 6].
     */
    private void updateConfirmButton() {
        if (selectedCount >= 1 && selectedCount <= 6) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }
}
