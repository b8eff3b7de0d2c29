/*
 * Shows scanned devices as one flat RecyclerView list, with the other-devices list appended after
 * the paired list. A position below the paired count maps to pairedDevices at that index, and any
 * later position maps to otherDevices at (position minus paired count). onBindViewHolder writes
 * the device name into each row. A tap uses the same mapping and passes the position and device to
 * the listener given to setListener. setDevices swaps in both lists and redraws the whole list.
 */
package com.huawei.av80.printer_honor.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.connection.DeviceSelectListener;

import ability.bt.model.scan.entity.ScanDevice;

import java.util.ArrayList;

/**
 * The type Ble device list adapter.
 */
public class BleDeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Both lists start empty, so getItemCount is 0 and nothing binds until setDevices is called.
     */
    private ArrayList<ScanDevice> pairedDevices = new ArrayList<>();
    private ArrayList<ScanDevice> otherDevices = new ArrayList<>();
    /**
     * Stays null until setListener is called, and row taps are ignored while it is null.
     */
    private DeviceSelectListener listener;

    /**
     * Sets listener.
     *
     * @param listener the listener
     */
    public void setListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 1 (header layout) and type 0 (device row) are accepted; any other type throws
        // a RuntimeException instead of returning a holder.
        RecyclerView.ViewHolder holder;

        // create a new view
        if (viewType == 1) {
            View headerItemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.connection_ble_list_header_layout, parent, false);
            holder = new HeaderViewHolder(headerItemView);
        } else if(viewType == 0) {
            View deviceItemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.connection_ble_list_item_layout, parent, false);
            holder = new DeviceViewHolder(deviceItemView);
        } else {
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Header holders are not bound here, so their text stays as the layout defines it.
        if (holder instanceof DeviceViewHolder) {
            // set content
            if (position < pairedDevices.size()) {
                ScanDevice device = pairedDevices.get(position);
                ((DeviceViewHolder) holder).nameText.setText(device.name);
            } else {
                // Example: with 2 paired and 3 other devices, positions 0 and 1 are paired
                // devices, and position 3 becomes otherDevices.get(3 - 2), the second other
                // device.
                ScanDevice device = otherDevices.get(position - pairedDevices.size());
                ((DeviceViewHolder) holder).nameText.setText(device.name);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Total rows cover both lists, so every position from 0 to the sum minus 1 resolves in one
        // of the two lists.
        return pairedDevices.size() + otherDevices.size();
    }

    /**
     * Sets devices.
     *
     * @param pairedList the paired list
     * @param otherList  the other list
     */
    public void setDevices(ArrayList<ScanDevice> pairedList, ArrayList<ScanDevice> otherList) {
        // The lists are kept by reference, not copied, and a null list would make getItemCount
        // throw on size().
        pairedDevices = pairedList;
        otherDevices = otherList;
        // Refreshes every row at once, with no per-item change events.
        notifyDataSetChanged();
    }

    /**
     * DeviceViewHolder class
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The Name text.
         */
        TextView nameText;

        /**
         * Instantiates a new Device view holder.
         *
         * @param itemView the item view
         */
        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.TV_bleListItemName);
            // The holder is the click handler for the whole row, not just the name text.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() is checked for a negative value before it is used as an index.
            if (listener != null && getAdapterPosition() >= 0) {
                int position = getAdapterPosition();
                // Uses the same paired-then-other mapping as onBindViewHolder, so the device
                // passed to the listener is the one whose name the row shows.
                ScanDevice device = position < pairedDevices.size()
                        ? pairedDevices.get(position)
                        : otherDevices.get(position - pairedDevices.size());
                listener.onDeviceSelected(position, device);
            }
        }
    }

    /**
     * HeaderViewHolder class
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * The Header name.
         */
        TextView headerName;

        /**
         * Instantiates a new Header view holder.
         *
         * @param itemView the item view
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerName = (TextView) itemView.findViewById(R.id.TV_headerName);
        }
    }

}
