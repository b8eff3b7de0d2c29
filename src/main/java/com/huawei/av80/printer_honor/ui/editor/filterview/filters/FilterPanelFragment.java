/*
 * Hosts the horizontal filter list for one background image and turns a row click into a filter
 * position for the registered listener. The image path and starting filter are read from the
 * fragment arguments in onCreate, so those arguments must be set before the fragment is created.
 * The adapter is built once the view exists.
 */
package com.huawei.av80.printer_honor.ui.editor.filterview.filters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.av80.printer_honor.R;

/**
 * Filter Panel
 *
 */

public class FilterPanelFragment extends Fragment {
    private String backgroundPath;
    private RecyclerView recyclerView;
    private FilterAdapter adapter;
    private OnFilterSelectedListener listener;

    private int startingFilter;


    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        this.backgroundPath = getArguments().getString("ARG_BACKGROUND_PATH");
        // A missing key reads as 0, which highlights the first filter.
        this.startingFilter = getArguments().getInt("ARG_STARTING_FILTER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Inflate the adapter and attach it
        this.recyclerView = (RecyclerView)view.findViewById(R.id.RV_Recycler_List);
        LinearLayoutManager manager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.recyclerView.setLayoutManager(manager);

        this.adapter = new FilterAdapter(getActivity(), this.backgroundPath, this.startingFilter);
        // The listener field is read at click time, so setFilterListener works whether it is
        // called before or after the view is built.
        this.adapter.setItemClickListener((holder, position) -> {
            if (FilterPanelFragment.this.listener != null)
                FilterPanelFragment.this.listener.onFilterSelected(position);
        });
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the adapter fires its detach hook, which stops the preview worker and frees the
        // decoded images and filters.
        this.recyclerView.setAdapter(null);
    }

    /**
     * Set the listener for the selected filter in the panel.
     * @param listener listener notified of the selected filter
     */
    public void setFilterListener(OnFilterSelectedListener listener){
        this.listener = listener;
    }


    /**
     * Listener interface
     *
     */
    public interface OnFilterSelectedListener {
        void onFilterSelected(int filterPosition);
    }
}
