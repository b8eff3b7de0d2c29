/*
 * Shows the dialog_progress_bar layout in a dialog without a title, which neither the back key nor
 * an outside touch can close. onStart chooses the window size from fullScreen: wrap content for a
 * small spinner, or match parent to fill the screen.
 */
package com.huawei.av80.printer_honor.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.huawei.av80.printer_honor.R;

/**
 * Spinner shown while work runs. It cannot be cancelled by the user: the caller finds it again by
 * its tag and dismisses it when the work is done. Full screen, it also covers and blocks the screen
 * behind it.
 */
public class ProgressBarDialog extends DialogFragment {
    /**
     * Read only in onStart; false by default, giving a spinner sized to its content.
     */
    private boolean fullScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Set in onCreate, so it is already in force when the dialog is built.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_progress_bar, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without the default frame, only the spinner layout is drawn over the screen behind.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // For example, with fullScreen true the window takes the whole screen in both directions;
        // otherwise it is only as large as the spinner.
        if (fullScreen) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Must be called before show().
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }
}
