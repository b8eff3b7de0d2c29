/*
 * Panel with a horizontal font list and a colour picker that forwards both choices to one
 * PanelListener. The starting font index comes from the ARG_STARTING_INDEX argument read in
 * onCreate, which runs before onViewCreated builds the adapter with it.
 */
package com.huawei.av80.printer_honor.ui.editor.text;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.av80.printer_honor.R;

public class FontPickerFragment extends Fragment {

    /**
     * Stays 0 when no arguments were set, and getInt also gives 0 when the key is absent, so the
     * first font is highlighted by default.
     */
    private int startingIndex;
    private FontListAdapter fontAdapter;
    private UI_ColorPickerView colorPicker;
    private PanelListener listener;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            startingIndex = args.getInt("ARG_STARTING_INDEX");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.text_recycler_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.RV_Recycler_List);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        fontAdapter = new FontListAdapter(getContext(), startingIndex);
        // The listener field is read when the callback fires, so setSelectionListener can be
        // called before or after the view exists; with no listener set, a tap only moves the
        // highlight.
        fontAdapter.setSelectListener((holder, position, selectedFontName) -> {
            if (listener != null) {
                listener.onFontSelected(position, selectedFontName);
            }
        });
        recyclerView.setAdapter(fontAdapter);
        colorPicker = (UI_ColorPickerView) view.findViewById(R.id.CPV_ColorPickerView);
        // Colour changes are forwarded the same way and are dropped while no listener is set.
        colorPicker.setOnColorChangeListener(color -> {
            if (listener != null) {
                listener.onColorChanged(color);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setSelectionListener(PanelListener panelListener) {
        this.listener = panelListener;
    }

    /**
     * Listener triggered when changes occur in font selection/color selection
     */
    public interface PanelListener {
        void onFontSelected(int pos, String fontname);

        void onColorChanged(int colorCode);
    }
}
