/*
 * Shows a full-width dialog with a hint line, a spinner and a device list filled from two lists,
 * printers and bands. The host supplies a ScanActionListener for the exit and rescan buttons and
 * an ItemClickListener for taps, which come from BleDeviceListAdapter through onDeviceSelected and
 * are forwarded unchanged. setDevices hides the hint when a list arrives, and showHint brings it
 * back. onCreateView must have run before showHint, hideHint or setDevices, since they use the
 * views and adapter it creates.
 */
package com.huawei.av80.printer_honor.widget;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.BleDeviceListAdapter;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.ui.connection.BleScanListDivider;
import com.huawei.av80.printer_honor.ui.connection.DeviceSelectListener;

import ability.bt.model.scan.entity.ScanDevice;

import java.util.ArrayList;

public class BleScanDialog extends DialogFragment implements DeviceSelectListener {
    /**
     * Set through setActionListener; both button handlers call it without a null check, so it has
     * to be set before the user can press either button.
     */
    private ScanActionListener actionListener;
    private ItemClickListener itemClickListener;

    private TextView hintView;
    private ProgressBar progressBar;

    private BleDeviceListAdapter adapter;
    private LinearLayout hintLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_ble_scan, container, false);

        TextView title = (TextView) v.findViewById(R.id.dialog_ble_scan_title);
        title.setText(getString(R.string.S02004_00));

        hintView = (TextView) v.findViewById(R.id.dialog_ble_scan_hint);
        hintView.setText(getString(R.string.S02004_01));

        progressBar = (ProgressBar) v.findViewById(R.id.dialog_ble_scan_progress);

        hintLayout = (LinearLayout) v.findViewById(R.id.dialog_ble_scan_hint_layout);

        Button btnExit = (Button) v.findViewById(R.id.dialog_ble_scan_exit);
        Button btnScan = (Button) v.findViewById(R.id.dialog_ble_scan_rescan);

        btnExit.setText(getString(R.string.S02004_03));
        btnScan.setText(getString(R.string.S02004_02));

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit asks for dismissal first and only then tells the listener.
                dismissAllowingStateLoss();
                actionListener.onExit();
            }
        });
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rescan leaves the hint and list as they are; any change comes from the listener.
                actionListener.onRescan();
            }
        });

        RecyclerView deviceList = (RecyclerView) v.findViewById(R.id.dialog_ble_scan_list);
        deviceList.addItemDecoration(new BleScanListDivider(getActivity(), LinearLayoutManager.VERTICAL));
        deviceList.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new BleDeviceListAdapter();
        // The dialog registers itself as the adapter's DeviceSelectListener, so selections come
        // back through onDeviceSelected.
        adapter.setListener(this);
        deviceList.setAdapter(adapter);

        // Starts with the hint row visible and the spinner hidden, with the same text already set
        // on hintView.
        showHint(getString(R.string.S02004_01), false);

        return v;
    }

    public void showHint(String text, boolean showProgress) {
        // Makes the row visible again after hideHint and toggles only the spinner; the two
        // overloads differ only in plain or styled text.
        hintLayout.setVisibility(View.VISIBLE);

        hintView.setText(text);

        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
    public void showHint(SpannableString sp, boolean showProgress) {
        hintLayout.setVisibility(View.VISIBLE);

        hintView.setText(sp);

        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void hideHint() {
        // INVISIBLE keeps the hint row's space in the layout, unlike GONE.
        hintLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start: the transparent window background lets the layout's own background
        // show, and the window spans the full width with height following the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes(params);
    }

    public void setActionListener(ScanActionListener actionListener){
        this.actionListener = actionListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    public void setDevices(ArrayList<ScanDevice> printerList, ArrayList<ScanDevice> bandList) {
        // Only hintLayout is hidden; hintView's own visibility is never changed in this class.
        if (hintView.getVisibility() == View.VISIBLE) hideHint();

        adapter.setDevices(printerList, bandList);
    }

    @Override
    public void onDeviceSelected(int type, ScanDevice bleDevice) {
        Logger.info("AAAAAA","onItemClickListener " + type);
        // Type and device reach itemClickListener unchanged after the type is logged.
        itemClickListener.onItemClick(type, bleDevice);
    }

    public interface ItemClickListener{
        void onItemClick(int type, ScanDevice device);
    }

    public interface ScanActionListener {
        void onExit();
        void onRescan();
    }
}
