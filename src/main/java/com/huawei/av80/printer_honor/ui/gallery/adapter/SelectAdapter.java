/*
 * Keeps an ordered list of selected file paths and shows each one as a thumbnail; tapping a row
 * removes its path. addPath, clearPaths and row taps all go through notifyChanged, which refreshes
 * the whole list and reports the new size to SelectionListener. getPaths returns the internal
 * list, so changes made to it directly are not notified.
 */
package com.huawei.av80.printer_honor.ui.gallery.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class SelectAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Starts empty and is shown in insertion order. addPath does no duplicate check, so the same
     * path can appear twice.
     */
    private ArrayList<String> paths;

    /**
     * Optional; notifyChanged skips the listener when it is null.
     */
    private SelectionListener listener;

    public SelectAdapter(Context context) {
        this.context = context;
        this.paths = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((SelectViewHolder) viewHolder, position);
    }

    public SelectViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.select_recycler_item, viewGroup, false);
        return new SelectViewHolder(view);
    }

    /**
     * The cover is set to the cancel icon only after the image loads. Both callbacks return false,
     * which leaves Glide's default handling of success and failure in place.
     */
    public void bindHolder(final SelectViewHolder viewHolder, final int position) {
        // 加载图片并处理覆盖
        ImageLoader.load(context, Uri.fromFile(new File(paths.get(position))), new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                viewHolder.coverView.setImageResource(R.drawable.ic_cancel);
                return false;
            }
        }, viewHolder.thumbnail);


        viewHolder.setClickListener(view -> {
            // Removes by the row's current position; a second tap before the rebind that follows
            // notifyChanged finds no position and removes nothing.
            int index = viewHolder.getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                paths.remove(index);
                notifyChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getPaths() {
        return paths;
    }

    /**
     * Appends the path and reports the count. For example, with two paths stored, adding one
     * reports 3.
     */
    public void addPath(String path) {
        paths.add(path);
        notifyChanged();
    }

    /**
     * Empties the list and reports a count of 0.
     */
    public void clearPaths() {
        paths.clear();
        notifyChanged();
    }

    /**
     * Refreshes the whole list rather than single items, then reports paths.size() if a listener
     * is set.
     */
    public void notifyChanged() {
        notifyDataSetChanged();

        if (listener != null) {
            listener.onCountChanged(paths.size());
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    // ViewHolder
    class SelectViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView coverView;
        View itemView;

        SelectViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.item_img);
            coverView = itemView.findViewById(R.id.item_cover);

            this.itemView = itemView;
        }

        /**
         * The whole row is the tap target.
         */
        void setClickListener(View.OnClickListener listener) {
            this.itemView.setOnClickListener(listener);
        }
    }

    // 接口定义
    public interface SelectionListener {
        /**
         * Receives the list size after every change made through the adapter.
         */
        void onCountChanged(int count);
    }
}
