package com.huawei.av80.printer_honor.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;

/**
 * Shows a fixed set of ten name-card templates and keeps one of them selected.
 */
public class CardEditAdapter extends RecyclerView.Adapter<CardEditAdapter.CardViewHolder> {

    /**
     * Item count and item ids both come from this array, so its order is the position order.
     */
    private int[]           cardImages      = new int[]{
            R.drawable.gallery_namecard_01, R.drawable.gallery_namecard_02,
            R.drawable.gallery_namecard_03, R.drawable.gallery_namecard_04,
            R.drawable.gallery_namecard_05, R.drawable.gallery_namecard_06,
            R.drawable.gallery_namecard_07, R.drawable.gallery_namecard_08,
            R.drawable.gallery_namecard_09, R.drawable.gallery_namecard_10};
    /**
     * Starts at 0, so the first card is marked selected until another position is set.
     */
    private int             selectedPosition;
    private int             cardHeight;
    private RecyclerView    recyclerView;

    // The interface that receives selection events.
    public interface OnCardSelectedListener {
        void onCardSelected(int newPosition, int oldPosition);
    }

    // A reference to the listener that was set.
    private OnCardSelectedListener itemListener;

    // A constructor that stores the transmitted data in member variables.
    public CardEditAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Use a layout inflater to get a reference to our field layout view
        View cardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_edit_item, parent, false);

        // Create the holder for the view
        return new CardViewHolder(cardView);
    }

    // Called each time we need to populate a view with our data
    @Override
    public void onBindViewHolder(final CardViewHolder holder, final int position) {

        // Scale the height of the card item
        if (cardHeight > 0) {
            // Skipped until setCardHeight gives a positive height, so items keep the layout's own
            // size until then.
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = cardHeight;
            // Width keeps a 76:52 ratio with integer division: height 104 gives width 152. Padding
            // is a sixth of the height at the sides and a twelfth at top and bottom.
            params.width  = cardHeight * 76 / 52;

            holder.itemView.setLayoutParams(params);
            holder.itemView.setPaddingRelative(cardHeight / 6, cardHeight / 12, cardHeight / 6, cardHeight / 12);
        }

        // Set the image content for this position
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full resolution.
        opt.inSampleSize = 1;

        // A new bitmap is decoded on every bind; position must stay below the array length.
        Bitmap imageSource = BitmapFactory.decodeResource(recyclerView.getResources(), cardImages[position], opt);
        holder.cardImage.setImageBitmap(imageSource);

        // Mark the selected field
        if (selectedPosition == position) {
            holder.cardImage.setSelected(true);
        } else {
            holder.cardImage.setSelected(false);
        }
    }

    // Get the size of the adapter data set
    @Override
    public int getItemCount() {
        return cardImages.length;
    }

    @Override
    public long getItemId(int position) {
        // The drawable resource id serves as the item id; positions past the end fall back to the
        // default id.
        return position < getItemCount() ? cardImages[position] : super.getItemId(position);
    }

    /**
     * Scales the card items based on the parent height.
     * @param height    The height of the parent.
     */
    public void setCardHeight(int height) {
        cardHeight = height;
        notifyDataSetChanged();
    }

    /**
     * Sets the position of the selected card template.
     * @param position  The position of the selected card template.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Gets the position of the selected card template.
     * @return          The position of the selected card template.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Sets the listener for receiving click events.
     * @param listener  The interface for receiving click events.
     */
    public void setOnCardSelectedListener(OnCardSelectedListener listener) {
        itemListener = listener;
    }

    // Store the views as a ViewHolder class.
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView cardImage;

        CardViewHolder(View view) {

            super(view);

            // Find our views by Id
            cardImage = (ImageView)view.findViewById(R.id.cardEditItem);

            // Set our event listener
            cardImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Set this position as selected
            int oldSelectedPosition = selectedPosition;
            // The old position is read first so the listener receives both the new and the
            // previous one.
            selectedPosition = getAdapterPosition();
            // The RecyclerView given to the constructor may be null, so this call is guarded.
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(getAdapterPosition());
            }
            notifyDataSetChanged();

            // Notify the listener
            if (itemListener != null) {
                itemListener.onCardSelected(selectedPosition, oldSelectedPosition);
            }
        }
    }
}
