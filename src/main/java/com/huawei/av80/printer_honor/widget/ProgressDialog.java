/*
 * Builder fills an options object shared with the dialog. onCreateView reads it to set the message
 * and wire the cancel button, and onStart widens the window. The progress value is kept in a field
 * as well as shown, so updateProgress works before the view exists and while it is on screen; the
 * last value wins. cancel, from DialogInterface, closes the dialog without calling the cancel
 * listener.
 */
package com.huawei.av80.printer_honor.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;

/**
 * Message with a progress bar (0 to 100) and a cancel button. The cancel button runs the cancel
 * listener and then dismisses the dialog. It is built through Builder.
 */
public class ProgressDialog extends DialogFragment implements DialogInterface {
    private ProgressDialogOptions options = new ProgressDialogOptions();

    /**
     * Null until onCreateView runs; updateProgress tests this to tell whether the view exists yet.
     */
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * The last reported value, shown again when the view is created.
     */
    private int progress = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_progress, container, false);

        ((TextView) v.findViewById(R.id.dialog_progress_message)).setText(options.message);
        progressBar = (ProgressBar) v.findViewById(R.id.dialog_progress_bar);
        progressText = (TextView) v.findViewById(R.id.dialog_progress_value);
        // Progress reported before the view existed is shown now.
        updateProgress(progress);

        ((Button) v.findViewById(R.id.dialog_progress_cancel)).setOnClickListener(view -> {
            if (options.cancelListener != null) {
                // The dialog passes itself with BUTTON_NEGATIVE, so the listener can treat this
                // like a negative button.
                options.cancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
            // Dismissing with state loss allowed, so a tap after the activity has saved its state
            // does not throw.
            dismissAllowingStateLoss();
        });

        // False also stops the back key and outside touches; only the cancel button then closes
        // the dialog.
        setCancelable(options.cancelable);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes(params);
    }

    /**
     * A value of 42 shows the bar at 42 % and the text "42%".
     */
    public void updateProgress(int progress) {
        this.progress = progress;
        // Before the view exists the value is only stored. progressText is set together with
        // progressBar, so it is never null here.
        if (progressBar != null) {
            progressBar.setProgress(progress);
            progressText.setText(progress + "%");
        }
    }

    /**
     * This only dismisses, and it allows state loss. The cancel listener is not called.
     */
    @Override
    public void cancel() {
        dismissAllowingStateLoss();
    }

    private class ProgressDialogOptions {
        private CharSequence message;
        private DialogInterface.OnClickListener cancelListener;
        /**
         * By default the back key and outside touches close the dialog without calling the cancel
         * listener.
         */
        private boolean cancelable = true;
    }

    /**
     * The context is used only to resolve string resources.
     */
    public static class Builder {
        private Context context;
        /**
         * The same instance is returned by create, so one builder yields one dialog.
         */
        private ProgressDialog dialog = new ProgressDialog();
        private ProgressDialogOptions options = dialog.options;

        public Builder(Context context) {
            this.context = context;
        }

        public ProgressDialog.Builder setMessage(int resId) {
            options.message = context.getString(resId);
            return this;
        }

        public ProgressDialog.Builder setCancelListener(DialogInterface.OnClickListener listener) {
            options.cancelListener = listener;
            return this;
        }

        public ProgressDialog.Builder setCancelable(boolean cancelable) {
            options.cancelable = cancelable;
            return this;
        }

        public ProgressDialog create() {
            return dialog;
        }
    }
}
