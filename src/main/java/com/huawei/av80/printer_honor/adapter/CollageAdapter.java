package com.huawei.av80.printer_honor.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;

import java.util.ArrayList;

/**
 * Lists the collage templates for one cell count and highlights the selected one.
 */
public class CollageAdapter extends RecyclerView.Adapter<CollageAdapter.CollageViewHolder> {

    /**
     * Starts at 0, so the first template is highlighted before any click.
     */
    private int                         selectedIndex = 0;
    private ArrayList<Integer>          imageResIds;

    // The interface that receives click events.
    public interface OnCollageSelectedListener {
        void onCollageSelected(int position);
    }

    // A reference to the listener that was set.
    private OnCollageSelectedListener collageListener;

    // A constructor that fills the templates for the given cell count.
    public CollageAdapter(int cellCount) {

        // Add the corresponding images
        imageResIds = new ArrayList<>();

        // Only cell counts 2 to 6 have templates: 2 gives 6, 3 gives 7, 4 gives 8, 5 gives 7 and 6
        // gives 6. Any other count leaves the list empty, so the adapter shows nothing.
        if (cellCount == 2) {
            imageResIds.add(0, R.drawable.gallery_collage_1x2_01);
            imageResIds.add(1, R.drawable.gallery_collage_1x2_02);
            imageResIds.add(2, R.drawable.gallery_collage_1x2_03);
            imageResIds.add(3, R.drawable.gallery_collage_1x2_04);
            imageResIds.add(4, R.drawable.gallery_collage_1x2_05);
            imageResIds.add(5, R.drawable.gallery_collage_1x2_06);
        } else if (cellCount == 3) {
            imageResIds.add(0, R.drawable.gallery_collage_1x3_01);
            imageResIds.add(1, R.drawable.gallery_collage_1x3_02);
            imageResIds.add(2, R.drawable.gallery_collage_1x3_03);
            imageResIds.add(3, R.drawable.gallery_collage_1x3_04);
            imageResIds.add(4, R.drawable.gallery_collage_1x3_05);
            imageResIds.add(5, R.drawable.gallery_collage_1x3_06);
            imageResIds.add(6, R.drawable.gallery_collage_1x3_07);
        } else if (cellCount == 4) {
            imageResIds.add(0, R.drawable.gallery_collage_2x2_01);
            imageResIds.add(1, R.drawable.gallery_collage_2x2_02);
            imageResIds.add(2, R.drawable.gallery_collage_2x2_03);
            imageResIds.add(3, R.drawable.gallery_collage_2x2_04);
            imageResIds.add(4, R.drawable.gallery_collage_2x2_05);
            imageResIds.add(5, R.drawable.gallery_collage_2x2_06);
            imageResIds.add(6, R.drawable.gallery_collage_2x2_07);
            imageResIds.add(7, R.drawable.gallery_collage_2x2_08);
        } else if (cellCount == 5) {
            imageResIds.add(0, R.drawable.gallery_collage_1x5_01);
            imageResIds.add(1, R.drawable.gallery_collage_1x5_02);
            imageResIds.add(2, R.drawable.gallery_collage_1x5_03);
            imageResIds.add(3, R.drawable.gallery_collage_1x5_04);
            imageResIds.add(4, R.drawable.gallery_collage_1x5_05);
            imageResIds.add(5, R.drawable.gallery_collage_1x5_06);
            imageResIds.add(6, R.drawable.gallery_collage_1x5_07);
        } else if (cellCount == 6) {
            imageResIds.add(0, R.drawable.gallery_collage_2x3_01);
            imageResIds.add(1, R.drawable.gallery_collage_2x3_02);
            imageResIds.add(2, R.drawable.gallery_collage_2x3_03);
            imageResIds.add(3, R.drawable.gallery_collage_2x3_04);
            imageResIds.add(4, R.drawable.gallery_collage_2x3_05);
            imageResIds.add(5, R.drawable.gallery_collage_2x3_06);
        }
    }

    @Override
    public CollageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Use a layout inflater to get a reference to our field layout view
        View collageView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycleview_collage_item, parent, false);

        // Create the holder for the view
        return new CollageViewHolder(collageView);
    }

    // Called each time we need to populate a view with our data
    @Override
    public void onBindViewHolder(final CollageViewHolder holder, final int position) {

        // Set the image content for this position
        holder.collageImage.setImageResource(imageResIds.get(position));

        // Mark the selected field
        if (position == selectedIndex) {
            // Tints the selected template with the accent blue.
            holder.collageImage.setColorFilter(Color.parseColor("#2073F2"));
        } else {
            // Holders are recycled, so an unselected item must have its tint cleared or it would
            // keep a previous selection's colour.
            holder.collageImage.setColorFilter(0);
        }
    }

    // Get the size of the adapter data set
    @Override
    public int getItemCount() {
        return imageResIds.size();
    }

    /**
     * Sets the listener for receiving click events.
     * @param listener  The interface for receiving click events.
     */
    public void setOnCollageSelectedListener(OnCollageSelectedListener listener) {
        collageListener = listener;
    }

    // Store the views as a ViewHolder class.
    public class CollageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView collageImage;

        CollageViewHolder(View view) {

            super(view);

            collageImage    = (ImageView)view.findViewById(R.id.collage_image);
            // The listener is on the whole item view, so taps outside the image also select.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Notify the listener
            if (collageListener != null) {
                // Selection changes only when a listener is set, and the listener is told before
                // selectedIndex is updated.
                collageListener.onCollageSelected(getAdapterPosition());
                selectedIndex   = getAdapterPosition();
                notifyDataSetChanged();
            }
        }
    }
}
