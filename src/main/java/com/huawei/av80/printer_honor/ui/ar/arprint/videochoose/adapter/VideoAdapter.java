/*
 * A RecyclerView adapter over a list of VideoItem. Each bound row loads a thumbnail from the
 * item's file path through ImageLoader, shows the duration as minutes and seconds, and passes taps
 * to the click listener.
 */
package com.huawei.av80.printer_honor.ui.ar.arprint.videochoose.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.ar.arprint.videochoose.gallery.VideoItem;
import com.huawei.av80.printer_honor.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Video tiles: a frame of the video and its length. A VideoItem keeps the file path in name.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private Context context;
    /**
     * Kept as given, not copied; changes made to it elsewhere show only after a notify call.
     */
    private ArrayList<VideoItem> videos;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, VideoItem item);
    }

    public VideoAdapter(Context context, ArrayList<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<VideoItem> videos) {
        this.videos = videos;
        // Redraws every row, since the whole list may differ.
        notifyDataSetChanged();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_item, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        VideoItem item = videos.get(position);
        ImageLoader.load(context, Uri.fromFile(new File(item.name)), holder.thumbnail);
        // duration is in milliseconds: 125400 gives 125 s and "2:05". An hour or more keeps
        // counting minutes, so 3725000 shows "62:05".
        long seconds = item.duration / 1000;
        // Locale.ROOT keeps the digits the same in every language.
        holder.duration.setText(String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
        holder.itemView.setOnClickListener(v -> {
            // The listener is read at tap time, so it may be set after rows are bound.
            if (listener != null) {
                listener.onItemClick(v, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // setData must never be given null, or this throws.
        return videos.size();
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView duration;

        VideoViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.videoThumbnail);
            duration = view.findViewById(R.id.videoDuration);
        }
    }
}
