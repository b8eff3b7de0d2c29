package com.huawei.av80.printer_honor.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.density.DensityUtil;
import com.huawei.av80.printer_honor.util.Logger;

import java.util.ArrayList;

/**
 * Labels and icons are read at the same index, so the icon list must be at least as long as the
 * label list, which sets the item count.
 */
public class EditItemAdapter extends RecyclerView.Adapter<EditItemAdapter.EditViewHolder> {

    private Context                         context;
    private ArrayList<Integer>              labelResIds;
    private ArrayList<Integer>              iconResIds;
    private int                             selectedIndex;
    private boolean                         highlightSelection;
    private boolean                         clickEnabled;
    private int                             initialSelection;

    // The interface that receives click events.
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    // A reference to the listener that was set.
    private OnItemSelectedListener          itemListener;

    // A constructor that stores the transmitted data in member variables.
    public EditItemAdapter(ArrayList<Integer> labels, ArrayList<Integer> icons) {
        // -1 means no item is selected and nothing is highlighted until setup or a click changes
        // it.
        selectedIndex       = -1;
        highlightSelection  = false;
        clickEnabled        = true;
        initialSelection    = -1;

        labelResIds         = labels;
        iconResIds          = icons;
    }

    /**
     * Sets up the adapter attributes which the external view will use to adapt this adapter.
     * @param attCtx            The context.
     * @param attHighlight      A flag that indicates whether to highlight.
     * @param attSelection      The position of the element to select.
     */
    public void setup(Context attCtx, boolean attHighlight, int attSelection) {
        // The context is used only for highlight colours, so it must be non-null whenever
        // highlighting is turned on.
        context             = attCtx;
        highlightSelection  = attHighlight;
        selectedIndex       = attSelection;
    }

    /**
     * Enables or disables the click handler.
     * @param value             Whether the click handler is enabled.
     */
    public void setClickEnabled(boolean value) {
        clickEnabled        = value;
    }

    @Override
    public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Use a layout inflater to get a reference to our field layout view
        View editView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.edit_item, parent, false);

        // Create the holder for the view
        return new EditViewHolder(editView);
    }

    // Called each time we need to populate a view with our data
    @Override
    public void onBindViewHolder(final EditViewHolder holder, final int position) {

        // Set the text and image for this specific position
        holder.textView.setText(labelResIds.get(position));
        // Places the icon on top of the label, which is why the top compound drawable is tinted
        // below.
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(
                0, iconResIds.get(position), 0, 0);

        // Mark the current selected item if requested
        Drawable[] drawableList = holder.textView.getCompoundDrawables();
        // Colours change only when highlighting is on; otherwise text and icon keep the layout's
        // own colours.
        if (highlightSelection) {
            if (selectedIndex == position) {
                holder.textView.setTextColor(context.getResources().getColor(R.color.colorAccent, null));
                drawableList[1].setColorFilter(context.getResources().getColor(R.color.colorAccent, null),
                        PorterDuff.Mode.SRC_ATOP);
            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.textColorGray, null));
                drawableList[1].setColorFilter(context.getResources().getColor(R.color.textColorGray, null),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    // Get the size of the adapter data set
    @Override
    public int getItemCount() {
        return labelResIds.size();
    }

    /**
     * Sets the listener which handles the click events from this class.
     * @param listener          The interface that will handle the click events.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemListener = listener;
    }

    // Store the views as a ViewHolder class.
    public class EditViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView textView;

        /**
         * Text size is one twenty-fifth of the screen width converted with scaledDensity: 1080 px
         * gives 43 px, which at scaledDensity 3 becomes 14.
         */
        EditViewHolder(View view) {

            super(view);

            // Find our views by id
            textView = (TextView)view.findViewById(R.id.editItem);

            // Adjust the font size accordingly to the resolution of the device
            textView.setTextSize(DensityUtil.pixelsToDp(view.getContext(), (
                    view.getResources().getDisplayMetrics().widthPixels / 25)));

            // Set our event listener
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Logger.d("ViewHolder", "");

            // Notify the listener
            if (clickEnabled) {
                // With clicks disabled a tap changes nothing; when enabled a listener must already
                // be set, since it is called without a null check.
                selectedIndex   = getAdapterPosition();
                itemListener.onItemSelected(getAdapterPosition());
                notifyDataSetChanged();
            }
        }
    }
}
