/*
 * Lists eight selectable items, each a string resource paired by index with an icon resource. The
 * item at selectedPosition is tinted in the accent color and the rest in dark gray. A tap reports
 * the position and view to the registered listener, stores that position as selected, and redraws
 * every row through notifyDataSetChanged. The listener has to be set before any row can be tapped.
 */
package com.huawei.av80.printer_honor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.density.DensityUtil;

import java.util.ArrayList;

public class MaskTypeAdapter extends RecyclerView.Adapter<MaskTypeAdapter.MaskTypeViewHolder> {
    /**
     * This list is index-aligned with iconResIds, and its size is the item count, so both lists
     * need the same length.
     */
    private ArrayList<Integer> titleResIds = new ArrayList<>();
    private ArrayList<Integer> iconResIds = new ArrayList<>();
    /**
     * Because this starts at 0, the first item is highlighted before any tap.
     */
    private int selectedPosition = 0;
    private RecyclerView recyclerView;
    private Context context;
    private OnMaskTypeSelectedListener listener;
    public class MaskTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public ImageView iconView;

        MaskTypeViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.idEditItem);
            titleView.setTextSize(DensityUtil.pixelsToDp(view.getContext(),view.getResources().getDisplayMetrics().widthPixels/25));
            iconView = (ImageView) view.findViewById(R.id.idEditItemIcon);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are handled only when a RecyclerView was passed to the constructor.
            if (recyclerView != null){
                // The listener is called before selectedPosition changes, so getSelectedPosition
                // inside the callback still returns the previous choice.
                listener.onMaskTypeSelected(getAdapterPosition(),view);
                selectedPosition = getAdapterPosition();
                // A full refresh is used because both the previously selected row and the new one
                // change color.
                notifyDataSetChanged();
            }
        }
    }

    public MaskTypeAdapter(Context context, RecyclerView recyclerView) {
        titleResIds.add(R.string.I05001_01);
        titleResIds.add(R.string.I05001_02);
        titleResIds.add(R.string.I05001_03);
        titleResIds.add(R.string.I05001_04);
        titleResIds.add(R.string.I05001_05);
        titleResIds.add(R.string.I05001_06);
        titleResIds.add(R.string.I05001_07);
        titleResIds.add(R.string.I05001_08);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_2_gray);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_2_gray);
        this.recyclerView = recyclerView;
        this.context = context;

    }
    @Override
    public MaskTypeAdapter.MaskTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.id_edit_item, parent, false);
        return new MaskTypeAdapter.MaskTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MaskTypeAdapter.MaskTypeViewHolder holder, final int position) {
        // Passing an int to setText resolves it as a string resource id.
        holder.titleView.setText(titleResIds.get(position));
        holder.iconView.setImageResource(iconResIds.get(position));
        // Both branches set text color and icon filter, so a reused holder never keeps a stale
        // highlight.
        if (selectedPosition == position){
            holder.titleView.setTextColor(context.getColor(R.color.colorAccent));
            holder.iconView.setColorFilter(context.getColor(R.color.colorAccent));
        }else{
            holder.titleView.setTextColor(context.getColor(R.color.darkGray));
            holder.iconView.setColorFilter(context.getColor(R.color.darkGray));
        }
    }

    @Override
    public int getItemCount() {
        return titleResIds.size();
    }

    /**
     * This returns the last tapped position, or 0 if no row has been tapped.
     */
    public int getSelectedPosition(){
        return selectedPosition;
    }
    public void setOnMaskTypeSelectedListener(OnMaskTypeSelectedListener listener){
        this.listener = listener;
    }
    public interface OnMaskTypeSelectedListener{
        void onMaskTypeSelected(int position, View view);
    }
}
