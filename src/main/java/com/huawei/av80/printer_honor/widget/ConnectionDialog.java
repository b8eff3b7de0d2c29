/*
 * A connection dialog with a message, one positive button and a close icon, configured by an
 * options object. The close icon marks the dialog as cancelled by the user and runs cancel, which
 * calls onCancel and then dismisses; onCancel forwards to the cancel listener in options. The
 * positive button calls its listener and then dismisses, and enablePositive or disablePositive can
 * change it once the view exists. isShowingDialog reports a visible dialog not closed with the
 * icon.
 */
package com.huawei.av80.printer_honor.widget;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;

/**
 * onCreateView and onStart read options, which starts with no message and no button text.
 */
public class ConnectionDialog extends DialogFragment implements DialogInterface {
    private ConnectionDialogOptions options = new ConnectionDialogOptions();
    private Button positiveButton;

    /**
     * Reset to false on each view creation; only the close icon sets it.
     */
    private boolean cancelledByUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ConnectionDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_connection, container, false);
        cancelledByUser = false;

        // The close icon is made visible with ic_clear whatever the layout says.
        v.findViewById(R.id.dialog_connection_cancel).setVisibility(View.VISIBLE);
        ((ImageButton) v.findViewById(R.id.dialog_connection_cancel)).setImageResource(R.drawable.ic_clear);
        ((ImageButton) v.findViewById(R.id.dialog_connection_cancel)).setOnClickListener(view -> {
            cancelledByUser = true;
            cancel();
        });

        if (options.message != null) {
            ((TextView) v.findViewById(R.id.dialog_connection_content)).setText(options.message);
        }
        positiveButton = (Button) v.findViewById(R.id.dialog_connection_positive_button);
        positiveButton.setText(options.positiveText);
        positiveButton.setOnClickListener(view -> {
            // The listener runs before dismiss, while the dialog is still shown, and must be set
            // before the button can be pressed.
            options.positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            dismiss();
        });

        // A disabled button is also drawn at half alpha.
        if (options.positiveEnabled) {
            enablePositive();
        } else {
            disablePositive();
        }

        // Bottom-anchored dialogs get 40 extra pixels of bottom padding.
        if (options.gravity == Gravity.BOTTOM) {
            LinearLayout panel = (LinearLayout) v.findViewById(R.id.dialog_connection);
            panel.setPadding(panel.getPaddingLeft(), panel.getPaddingTop(), panel.getPaddingRight(), panel.getPaddingBottom() + 40);
        }

        setCancelable(options.cancelable);

        return v;
    }

    public void disablePositive() {
        positiveButton.setEnabled(false);
        positiveButton.setAlpha(0.5f);
    }

    public void enablePositive() {
        positiveButton.setEnabled(true);
        positiveButton.setAlpha(1.0f);
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // An unset gravity is 0, which is Gravity.NO_GRAVITY.
        params.gravity = options.gravity;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void cancel() {
        // onCancel is called directly, so the cancel listener runs before dismiss.
        onCancel(this);
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // options.cancelListener must be set before the dialog can be cancelled.
        options.cancelListener.onCancel(dialog);
    }

    public boolean isShowingDialog() {
        // A dialog closed with the icon reports false even before it stops being visible.
        return !cancelledByUser && isVisible();
    }

    private class ConnectionDialogOptions {
        private CharSequence message;

        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private boolean positiveEnabled;

        private boolean cancelable;
        private OnCancelListener cancelListener;

        private int gravity;
    }
}
