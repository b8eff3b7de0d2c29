/*
 * Shows one row per lookup filter, each thumbnail being the background image rendered through that
 * filter. Everything is built only when a background path is given: a FilterManager for the count,
 * a PreviewLoader that renders previews off the UI thread, and the label list. Binding asks the
 * loader for a position's preview and posts the bitmap back to the UI thread. A click records the
 * selection, tells the listener, then rebinds every row so the highlight moves. Detaching releases
 * the loader and clears the manager, so the count then drops to zero.
 */
package com.huawei.av80.printer_honor.ui.editor.filterview.filters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter {

    private Uri imageUri;
    private Activity activity;
    private FilterManager filterManager;
    private PreviewLoader previewLoader;
    private ArrayList<Integer> labels;
    private OnItemClickListener itemClickListener;
    /**
     * -1 means no row is highlighted; it stays -1 when no background path is given.
     */
    private int selectedIndex = -1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFilterHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        bindItem((FilterViewHolder) holder, position);
    }

    /**
     * With a null path, every other field stays null, which is why getItemCount and the detach
     * hook test for null first; the starting filter is also kept only in that branch.
     */
    FilterAdapter(Activity activity, String backgroundPath, int startingFilter){
        this.activity = activity;

        if(backgroundPath != null) {
            imageUri = Uri.parse(backgroundPath);
            this.selectedIndex = startingFilter;

            this.filterManager = new FilterManager(this.activity);
            this.labels = new ArrayList<>();
            this.previewLoader = new PreviewLoader(this.activity, imageUri.getPath());
            loadLabels();
        }
    }

    public FilterViewHolder createFilterHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.activity).inflate(R.layout.filter_recycler_item, parent, false);
        return new FilterViewHolder(itemView);
    }

    public void bindItem(FilterViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The callback runs on the loader's worker thread, or at once on this thread when the
        // preview is cached; runOnUiThread covers both cases, and the finishing check skips views
        // of a closing screen.
        previewLoader.loadFiltered(position,
                bitmap -> {
                    activity.runOnUiThread(() -> {
                        if(!activity.isFinishing()) {
                            holder.thumbnail.setImageBitmap(bitmap);
                            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    });
                });

        // Labels are string resource ids kept in filter order, so position 3 shows the fourth
        // label; the list must stay as long as the filter count.
        holder.label.setText(labels.get(position));

        holder.setClickListener(v -> {
            this.selectedIndex = position;
            if(this.itemClickListener != null)
                itemClickListener.onItemClick(holder, position);
            // Rebinds all rows so the old highlight clears and the new one shows; once a preview
            // has been rendered, these rebinds take it from the loader's cache.
            notifyDataSetChanged();
        });

        if(this.selectedIndex == position)
            holder.thumbnail.setSelected(true);
        else
            holder.thumbnail.setSelected(false);
    }

    @Override
    public int getItemCount() {
        // Uses this adapter's own FilterManager, which has the same nine entries as the one inside
        // PreviewLoader. Without a path there is none, and the list is empty.
        return this.filterManager == null ? 0 : this.filterManager.getCount();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Stops the preview worker before releasing this adapter's filters; without a path
        // nothing was built.
        if (this.previewLoader == null)
            return;
        this.previewLoader.release();
        this.filterManager.releaseAll();
    }

    /**
     * Load the custom filter labels
     */
    private void loadLabels(){
        // Positions 0 to 8 line up with the nine filters FilterManager registers, starting with
        // the one built from the plain lookup drawable.
        this.labels.add(R.string.F06010_01);
        this.labels.add(R.string.F06010_02);
        this.labels.add(R.string.F06010_03);
        this.labels.add(R.string.F06010_04);
        this.labels.add(R.string.F06010_05);
        this.labels.add(R.string.F06010_06);
        this.labels.add(R.string.F06010_07);
        this.labels.add(R.string.F06010_08);
        this.labels.add(R.string.F06010_09);
    }

    /**
     * Set the custom listener
     * @param listener listener notified of item clicks
     */
    void setItemClickListener(OnItemClickListener listener){
        this.itemClickListener = listener;
    }

    /**
     * Holder class for the filter items
     *
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView label;
        View root;

        FilterViewHolder(View view) {
            super(view);

            this.thumbnail = view.findViewById(R.id.item_img);
            this.label = view.findViewById(R.id.item_text);
            // The whole item view takes the click, not just the thumbnail.
            this.root = view;
        }

        void setClickListener(View.OnClickListener listener) {
            this.root.setOnClickListener(listener);
        }
    }

    /**
     * Custom listener for positions of the filter list
     *
     */
    public interface OnItemClickListener {
        void onItemClick(FilterViewHolder holder, int position);
    }
}
