/*
 * Shows thumbnails of ThumbItem paths in one of two layouts chosen by mode. Mode 0 is a
 * three-column grid of square tiles, and mode 1 shows full-width items scaled to fit. Each bind
 * applies the current mode's layout and wires two tap targets: the cover reports onCoverClick, and
 * the row reports onItemClick except in mode 1. Images load when a holder attaches to the window,
 * and cover visibility follows showCover at that point. setMode and setShowCover only store their
 * values, so rows pick them up on their next bind or attach.
 */
package com.huawei.av80.printer_honor.ui.gallery.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.ImageLoader;
import com.huawei.av80.printer_honor.ui.gallery.model.ThumbItem;

import java.io.File;
import java.util.ArrayList;

public class SubGalleryAdapter extends RecyclerView.Adapter {
    // Members
    private Context context;
    private ArrayList<ThumbItem> items;
    private int screenWidth;
    private int screenHeight;

    // Gallery mode
    private int mode = 0;
    /**
     * Applied to each row in attachHolder. setCoverVisible can override it for one row until that
     * row attaches again.
     */
    private boolean showCover = false;
    private SubGalleryListener listener;

    /**
     * The list is stored by reference, so replaceItems changes the caller's list in place.
     */
    public SubGalleryAdapter(Context context, ArrayList<ThumbItem> items) {
        this.context = context;
        this.items = items;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((SubGalleryViewHolder) viewHolder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((SubGalleryViewHolder)holder);
    }

    public SubGalleryViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sub_gallery_recycler_item, viewGroup, false);
        return new SubGalleryViewHolder(view);
    }

    /**
     * The position is captured at bind time and used by both click handlers.
     */
    public void bindHolder(final SubGalleryViewHolder viewHolder, final int position) {
        applyLayoutMode(viewHolder, position);
        viewHolder.coverView.setImageResource(R.drawable.ic_expand);

        viewHolder.coverView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onCoverClick(position);
            }
        });
        // In mode 1 a row tap reports nothing, while cover taps are still reported.
        viewHolder.setClickListener(view -> {
            if (mode != 1 && listener != null) {
                listener.onItemClick(position, items.get(position));
            }
        });
    }

    /**
     * Clears the image left on a reused holder, then posts the load. The adapter position is read
     * when the posted code runs, not at attach time.
     */
    public void attachHolder(final SubGalleryViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);

        viewHolder.thumbnail.setImageResource(0);
        viewHolder.itemView.post(() -> ImageLoader.load(context, Uri.fromFile(new File(items.get(viewHolder.getAdapterPosition()).path)), viewHolder.thumbnail));

        // Cover visibility is reset from showCover on every attach.
        viewHolder.coverView.setVisibility(showCover ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void replaceItems(ArrayList<ThumbItem> newItems) {
        this.items.clear();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    public ThumbItem getItem(int index) {
        return this.items.get(index);
    }

    // Do styling and layouting
    private void applyLayoutMode(SubGalleryViewHolder viewHolder, int position) {
        switch (mode) {
            case 0:
                ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
                layoutParams.width = screenWidth / 3;
                layoutParams.height = screenWidth / 3;
                viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.context.getResources().getDisplayMetrics());
                if (position % 3 == 0) {
                    viewHolder.itemView.setPadding(0, margin, margin, margin);
                } else if (position % 3 == 1) {
                    viewHolder.itemView.setPadding(margin, margin, margin, margin);
                } else {
                    viewHolder.itemView.setPadding(margin, margin, 0, margin);
                }

                break;
            case 1:
                // Full screen width with the parent's height and no padding. FIT_CENTER keeps the
                // whole image visible.
                ViewGroup.LayoutParams layoutParams1 = viewHolder.itemView.getLayoutParams();
                layoutParams1.width = screenWidth;
                layoutParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;

                viewHolder.itemView.setPadding(0, 0, 0, 0);
                viewHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            // Any other mode leaves the row's layout and scale type as they were.
            default:
                break;
        }
    }

    // Getter & Setter
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShowCover(boolean showCover) {
        this.showCover = showCover;
    }

    /**
     * Changes one row's cover immediately. Holders of any other type are ignored.
     */
    public void setCoverVisible(RecyclerView.ViewHolder viewHolder, boolean v) {
        if (viewHolder instanceof SubGalleryViewHolder) {
            ((SubGalleryViewHolder) viewHolder).coverView.setVisibility(v ? View.VISIBLE : View.GONE);
        }

    }

    public void setListener(SubGalleryListener listener) {
        this.listener = listener;
    }


    // ViewHolder
    class SubGalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView coverView;
        View itemView;

        SubGalleryViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.item_img);
            coverView = itemView.findViewById(R.id.item_cover);

            this.itemView = itemView;
        }

        /**
         * The whole row is the tap target, separate from the cover's own click listener.
         */
        void setClickListener(View.OnClickListener listener) {
            this.itemView.setOnClickListener(listener);
        }
    }

    // 接口定义
    public interface SubGalleryListener {
        // 点击了图片View
        void onItemClick(int index, ThumbItem item);

        // 点击了蒙板
        void onCoverClick(int index);
    }
}
