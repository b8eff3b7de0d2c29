/*
 * Binds the rows of the printer status list. onBindViewHolder hides the value, icon and update
 * views, stores the holder in boundRow, calls the subclass's updateItem and then clears boundRow.
 * The protected setters write into that stored holder, so they work only inside updateItem.
 * Because of the hiding, a reused view never keeps a value, icon or mark from the row it showed
 * before.
 */
package com.huawei.av80.printer_honor.base;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;

/**
 * List of printer status rows. A subclass fills row i in updateItem(i) through setTitle,
 * setValue, setIcon and setUpdateAvailable; a tap on a row reports its index to the
 * UpgradeCheckListener.
 */
public abstract class PrinterStatusAdapter extends RecyclerView.Adapter<PrinterStatusAdapter.ViewHolder> {
    /**
     * May stay null, in which case taps are ignored.
     */
    private UpgradeCheckListener upgradeCheckListener;
    /**
     * The row updateItem is filling; null outside onBindViewHolder.
     */
    private ViewHolder boundRow;

    public abstract void updateItem(int row);

    public void setUpgradeCheckListener(UpgradeCheckListener listener) {
        upgradeCheckListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_printer_status_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            // A view that is being removed or is not yet laid out reports NO_POSITION, and such
            // taps are dropped; otherwise the listener gets the row index, for example 5 for the
            // sixth row.
            if (upgradeCheckListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                upgradeCheckListener.onUpgradeCheck(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.value.setVisibility(View.GONE);
        holder.icon.setVisibility(View.GONE);
        holder.update.setVisibility(View.GONE);
        boundRow = holder;
        updateItem(position);
        // Clearing the field lets refresh tell whether it is being called during a bind.
        boundRow = null;
    }

    protected void setTitle(int resId) {
        // boundRow is null outside a bind, so calling any of these setters from elsewhere throws a
        // NullPointerException.
        boundRow.title.setText(resId);
    }

    protected void setValue(String value) {
        boundRow.value.setText(value);
        boundRow.value.setVisibility(View.VISIBLE);
    }

    /**
     * A warning tints the icon red.
     */
    protected void setIcon(int resId, boolean warning) {
        boundRow.icon.setImageResource(resId);
        // A colour of 0 is transparent, so the red tint of an earlier warning is removed from a
        // reused view.
        boundRow.icon.setColorFilter(warning ? Color.RED : 0);
        boundRow.icon.setVisibility(View.VISIBLE);
    }

    protected void setUpdateAvailable(boolean available) {
        boundRow.update.setVisibility(available ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebinds every row. Inside updateItem the row is being bound already, so nothing more is
     * done there.
     */
    public void refresh() {
        if (boundRow == null) {
            notifyDataSetChanged();
        }
    }

    public interface UpgradeCheckListener {
        void onUpgradeCheck(int stateId);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView value;
        ImageView icon;
        ImageView update;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.status_title);
            value = itemView.findViewById(R.id.status_value);
            icon = itemView.findViewById(R.id.status_icon);
            update = itemView.findViewById(R.id.status_update);
        }
    }
}
