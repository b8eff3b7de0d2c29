/*
 * Holds a print copy count from 1 to 5 with plus and minus buttons. A button is greyed out and
 * disabled at either end, and a toast warns when the top is reached; the owner reads the value
 * through getCount.
 */
package com.huawei.av80.printer_honor.ui.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.av80.printer_honor.R;

import java.util.Locale;

public class PrintCountFragment extends Fragment {
    /**
     * Starts at 1; the click handlers keep it within 1 to 5.
     */
    private int count = 1;
    private TextView countView;
    private ImageButton addButton;
    private ImageButton reduceButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_print_count, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        countView = view.findViewById(R.id.count);

        addButton = view.findViewById(R.id.btn_add);
        addButton.setOnClickListener(v -> {
            // The bound is checked here as well as by disabling the button at 5.
            if (count < 5) {
                count += 1;
                updateCountViews();
            }
        });
        reduceButton = view.findViewById(R.id.btn_reduce);
        reduceButton.setOnClickListener(v -> {

            if (count > 1) {
                count -= 1;
                updateCountViews();
            }
        });
        // Draws the current count and button states before any click.
        updateCountViews();
    }

    private void updateCountViews() {
        countView.setText(String.format(Locale.getDefault(), "%d", count));
        // The toast shows each time the count reaches 5, for example on the fourth plus from 1.
        if (count == 5) {
            addButton.setClickable(false);
            // An alpha of 0.3 marks a disabled button; 1.0 restores it.
            addButton.setAlpha((float) 0.3);
            showLimitToast();
        } else {
            addButton.setClickable(true);
            addButton.setAlpha((float) 1.0);
        }
        if (count == 1) {
            reduceButton.setClickable(false);
            reduceButton.setAlpha((float) 0.3);
        } else {
            reduceButton.setClickable(true);
            reduceButton.setAlpha((float) 1.0);
        }
    }

    private void showLimitToast() {
        Toast.makeText(getContext(), "已达选择上限", Toast.LENGTH_SHORT).show();
    }

    public int getCount() {
      return count;
    }
}
