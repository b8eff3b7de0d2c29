/*
 * Shows each font name from a FontProvider in its own typeface as a RecyclerView list and tracks
 * one selected row, drawn blue while the others are black. A tap stores that row as selected,
 * reports it through the optional FontSelectListener, then rebinds every row so the colours follow
 * the new selection.
 */
package com.huawei.av80.printer_honor.ui.editor.text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;

import java.util.List;

import team.uptech.motionviews.utils.FontProvider;

public class FontListAdapter extends RecyclerView.Adapter {

    private Context context;
    private final FontProvider fontManager;
    private List<String> fontNames;

    /**
     * Position of the highlighted row; -1 matches no position, so no row is blue until a tap or a
     * starting index supplies one.
     */
    private int selectedIndex = -1;
    private FontSelectListener selectListener;

    FontListAdapter(Context context, int selectedIndex) {
        this.context = context;
        this.selectedIndex = selectedIndex;
        fontManager = new FontProvider(this.context.getResources());
        // Row positions are indexes into this list, so selectedIndex and the position passed to
        // the listener both follow the provider's order.
        fontNames = fontManager.getFontNames();
    }

    public FontViewHolder createFontViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.font_recycler_item, parent, false);
        return new FontViewHolder(view);
    }

    public void bindItem(FontViewHolder holder, @SuppressLint("RecyclerView") int position) {
        String fontName = fontNames.get(position);
        holder.label.setTypeface(fontManager.getTypeface(fontName));
        holder.label.setText(fontName);
        // The listener keeps the position from this bind. notifyDataSetChanged below rebinds all
        // rows, which refreshes both the captured positions and the colours: tapping row 3 after
        // row 1 turns row 1 black and row 3 blue.
        holder.setClickListener(v -> {
            selectedIndex = position;
            if (selectListener != null) {
                selectListener.onItemSelected(holder, position, fontNames.get(position));
            }
            notifyDataSetChanged();
        });
        if (selectedIndex == position) {
            holder.label.setTextColor(Color.BLUE);
        } else {
            holder.label.setTextColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        return fontNames.size();
    }

    void setSelectListener(FontSelectListener listener) {
        selectListener = listener;
    }

    public interface FontSelectListener {
        void onItemSelected(FontViewHolder holder, int position, String font);
    }

    class FontViewHolder extends RecyclerView.ViewHolder {

        View root;
        TextView label;

        FontViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.item_text);
            root = itemView;
        }

        void setClickListener(View.OnClickListener listener) {
            root.setOnClickListener(listener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return createFontViewHolder(parent,viewType); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) { bindItem((FontViewHolder)holder,position); }
}
