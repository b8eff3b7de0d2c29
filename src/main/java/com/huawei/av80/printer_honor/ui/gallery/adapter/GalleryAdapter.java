/*
 * Shows album entries in a RecyclerView where position 0 is a live camera preview tile and the
 * other rows show a thumbnail, a name and a count. Binding position 0 stores that holder as
 * cameraHolder and registers a CameraListener. Attach and detach callbacks then start and stop the
 * preview only for that holder, and detaching the adapter from its RecyclerView destroys the
 * preview. cameraStarting is set when a start is requested and cleared when the camera reports it
 * is open; a close that arrives while the flag is still set starts the camera again. Thumbnail
 * taps reach ItemClickListener with a position and bucket id, and updateSubGallery swaps in a new
 * list and chooses per-item or full refreshes.
 */
package com.huawei.av80.printer_honor.ui.gallery.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.ImageLoader;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.ui.gallery.model.TypedItem;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter {
    // Members
    private GalleryViewHolder cameraHolder;
    private Context context;
    private ArrayList<TypedItem> items;
    /**
     * Display width in pixels, read once in the constructor. GalleryViewHolder.resizeViews uses it
     * to size every tile.
     */
    private int screenWidth;
    /**
     * True from a start request until onCameraOpened fires. onCameraClosed reads it to decide
     * whether to restart.
     */
    private boolean cameraStarting = false;

    // 接口回调
    private ItemClickListener listener;

    /**
     * The list is stored by reference, so replaceItems changes the caller's list in place.
     */
    public GalleryAdapter(Context context, ArrayList<TypedItem> items) {
        this.context = context;
        this.items = items;

        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        bindItem((GalleryViewHolder) viewHolder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((GalleryViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((GalleryViewHolder) holder);
    }

    /**
     * viewType is ignored, so the camera tile and the image rows share one layout. The view is
     * inflated with attachToRoot false so that RecyclerView adds it itself.
     */
    public GalleryViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.gallery_recycler_item, viewGroup, false);
        return new GalleryViewHolder(view);
    }

    public void bindItem(final GalleryViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        TypedItem typedItem = items.get(position);
        viewHolder.itemView.setPadding(0, 0, 0, 10);
        // 相机界面
        if (position == 0) {
            viewHolder.cameraView.setVisibility(View.VISIBLE);
            viewHolder.thumbnail.setImageResource(R.drawable.gallery_camera);
            viewHolder.thumbnail.setBackgroundColor(context.getResources().getColor(R.color.camera_foreground, null));

            this.cameraHolder = viewHolder;
            viewHolder.cameraView.addCameraListener(new CameraListener() {
                @Override
                public void onCameraOpened(CameraOptions options) {
                    super.onCameraOpened(options);
                    Logger.d("GalleryAdapter", "onCameraOpened:" + cameraStarting);
                    // Clearing the flag here means a later close, such as the one from stopCamera
                    // on detach, does not trigger a restart.
                    cameraStarting = false;
                }

                @Override
                public void onCameraClosed() {
                    super.onCameraClosed();
                    Logger.d("GalleryAdapter", "onCameraClosed:" + cameraStarting);
                    // A close while the flag is still true means the camera shut before it
                    // finished opening after a start request. restartCamera therefore calls start
                    // on cameraHolder again.
                    if (cameraStarting) {
                        restartCamera();
                    }
                }

                @Override
                public void onCameraError(CameraException exception) {
                    super.onCameraError(exception);
                    Logger.d("GalleryAdapter", "onCameraError:" + exception);
                    exception.printStackTrace();
                }
            });

            // The camera tile is kept out of recycling so its CameraView is not reused for another
            // position. Image rows are marked recyclable explicitly in the other branch.
            viewHolder.setIsRecyclable(false);
            viewHolder.titleText.setText(typedItem.name);
            viewHolder.subText.setText(context.getString(R.string.A04001_11));
        }
        // 图片
        else {
            viewHolder.setIsRecyclable(true);
            viewHolder.titleText.setText(typedItem.name);
            // The entry's count is formatted into the A04001_10 string.
            viewHolder.subText.setText(context.getString(R.string.A04001_10, typedItem.count));
        }

        // Position is the one captured at bind time, and the bucket id is read from whatever list
        // items holds when the tap happens.
        viewHolder.setClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(position, items.get(position).bucketId);
            }
        });
    }

    /**
     * startCamera acts only for cameraHolder, so reattaching the camera tile restarts the preview
     * and any other row is unaffected there. For a row at position 3, the old image is cleared
     * first and then items.get(3).path is loaded as a file Uri.
     */
    public void attachHolder(final GalleryViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        startCamera(holder);

        // Only when the adapter position is non-zero; index 0 is the camera tile, which keeps the
        // drawable set in bindItem.
        if (holder.getAdapterPosition() != 0) {
            holder.thumbnail.setImageResource(0);

            TypedItem item = items.get(holder.getAdapterPosition());
            // Posting defers the load until after the current attach callback returns, on the UI
            // thread.
            holder.itemView.post(() -> ImageLoader.load(context, Uri.fromFile(new File(item.path)), holder.thumbnail));
        }
    }

    /**
     * Stops the preview when the camera tile leaves the window; attachHolder starts it again when
     * the tile returns.
     */
    public void detachHolder(GalleryViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        stopCamera(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Destroys the preview and clears cameraHolder. Later attach and detach calls then do
        // nothing to the camera until position 0 is bound again.
        releaseHolder(cameraHolder);
    }

    /**
     * Does nothing when cameraHolder is null, because of the check in startCamera.
     */
    public void restartCamera() {
        startCamera(cameraHolder);
    }

    private void startCamera(GalleryViewHolder holder) {
        // The passed holder is matched against cameraHolder by hashCode.
        if (cameraHolder != null && holder.hashCode() == cameraHolder.hashCode()) {
            Logger.d("GalleryAdapter", "startCamera B:" + cameraStarting);
            cameraStarting = true;
            cameraHolder.cameraView.start();
        }
    }

    private void stopCamera(GalleryViewHolder holder) {
        if (cameraHolder != null && holder.hashCode() == cameraHolder.hashCode()) {
            Logger.d("GalleryAdapter", "stopCamera:" + cameraStarting);
            cameraHolder.cameraView.stop();
        }
    }

    /**
     * Destroys the CameraView but leaves cameraHolder set, unlike releaseHolder, which also clears
     * the reference.
     */
    public void releaseCamera() {
        if (cameraHolder == null) {
            return;
        }
        cameraHolder.cameraView.destroy();
    }

    private void releaseHolder(GalleryViewHolder holder) {
        // Returns without doing anything when no camera holder is stored or a different holder is
        // passed.
        if (cameraHolder == null || holder.hashCode() != cameraHolder.hashCode()) {
            return;
        }
        cameraHolder.cameraView.destroy();
        cameraHolder = null;
    }


    // 界面更新
    public void updateSubGallery(ArrayList<TypedItem> renewList, final String path) {
        // renewList is swapped in before notifying so that rebinding reads the new entries.
        // When both lists are the same size, indexes where both the old and new entries contain
        // path go to notifyItemChanged(i) one by one. When renewList is exactly one longer, e.g. 5
        // old and 6 new, any entry containing path triggers a full refresh. If neither case
        // matches, the whole list is refreshed.
        Logger.info("GalleryAdapter", "updateSubGalleryList " + path);

        ArrayList<TypedItem> originItems = items;
        items = renewList;
        // Stays true only if neither loop below finds a match.
        boolean notifyAll = true;
        for (int i = 0; i < originItems.size(); i++) {
            // contains is a substring test, so path may match several entries, and each match is
            // notified separately.
            if (originItems.get(i).path.contains(path) && renewList.size() == originItems.size() && renewList.get(i).path.contains(path)) {
                Logger.info("GalleryAdapter", "updateSubGalleryList notifyItemChanged " + i);
                notifyAll = false;
                notifyItemChanged(i);
            }
        }

        for (int i = 0; i < renewList.size(); i++) {
            if (renewList.get(i).path.contains(path) && originItems.size() == renewList.size() - 1) {
                Logger.info("GalleryAdapter", "updateSubGalleryList notifyItemInserted " + i);
                notifyAll = false;

                notifyDataSetChanged();
            }
        }

        if (notifyAll) {
            Logger.info("GalleryAdapter", "updateSubGalleryList notifyDataSetChanged");
            notifyDataSetChanged();
        }
    }

    /**
     * Clears and refills the same list object. If newItems is that same object, clear empties it
     * before addAll, leaving the adapter with zero items.
     */
    public void replaceItems(ArrayList<TypedItem> newItems) {
        this.items.clear();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    // ViewHolder
    class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CameraView cameraView;
        LinearLayout textLayout;
        TextView titleText;
        TextView subText;

        View itemView;

        GalleryViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.item_img);
            cameraView = view.findViewById(R.id.camera_view);
            textLayout = view.findViewById(R.id.TV_layout);
            titleText = view.findViewById(R.id.item_text);
            subText = view.findViewById(R.id.item_sub_text);

            itemView = view;

            resizeViews();
        }

        /**
         * Example with screenWidth 1080: 1080 / 2.5 gives 432 px square thumbnails and camera
         * previews. The text start padding is (540 − 432) / 2 = 54 px, half the space left when a
         * tile sits in half the screen width.
         */
        private void resizeViews() {
            // 图片大小
            ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();
            layoutParams.width = (int) (screenWidth / 2.5);
            layoutParams.height = (int) (screenWidth / 2.5);

            // 相机
            layoutParams = cameraView.getLayoutParams();
            layoutParams.width = (int) (screenWidth / 2.5);
            layoutParams.height = (int) (screenWidth / 2.5);

            // Text
            int leftMargin = (screenWidth / 2 - (int) (screenWidth / 2.5)) / 2;
            textLayout.setPaddingRelative(leftMargin, 0, 0, 0);
        }

        /**
         * Only the thumbnail receives taps, not the whole row.
         */
        void setClickListener(View.OnClickListener listener) {
            thumbnail.setOnClickListener(listener);
        }
    }

    // 接口定义
    public interface ItemClickListener {
        /**
         * 单个某项被点击
         *
         * @param index index to the position
         */
        void onItemClick(int index, int bucketId);
    }
}
