/*
 * Builder and dialog share one options object: the builder fills it, onCreateView reads it to fill
 * the dialog_common layout, and onStart reads it to size and place the window. Setters called
 * after create but before the view is built therefore still take effect. The dialog implements
 * DialogInterface so it can pass itself to the button listeners, which can close it through
 * cancel.
 */
package com.huawei.av80.printer_honor.widget;

import android.content.Context;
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
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;

/**
 * Message dialog with an optional title and up to two buttons. It is built through Builder. Each
 * button runs its listener (if any) and then dismisses the dialog. A button whose text is null is
 * not shown.
 */
public class CommonDialog extends DialogFragment implements DialogInterface {
    /**
     * Filled by Builder through a shared reference. Read once in onCreateView and again in
     * onStart.
     */
    private CommonDialogOptions options = new CommonDialogOptions();

    /**
     * LEFT sets the message gravity to START, which follows the layout direction. CENTER centres
     * the message horizontally.
     */
    public enum Alignment {
        CENTER, LEFT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the platform title bar; the title view in the layout is used in its place.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_common, container, false);

        TextView title = (TextView) v.findViewById(R.id.dialog_common_title);
        // A null title hides the view entirely (GONE), so it takes up no space above the message.
        if (options.title != null) {
            title.setText(options.title);
        } else {
            title.setVisibility(View.GONE);
        }

        TextView message = (TextView) v.findViewById(R.id.dialog_common_message);
        message.setText(options.message);
        // Gravity.START aligns to the right in right-to-left languages, unlike a fixed LEFT.
        message.setGravity(options.alignment == Alignment.LEFT ? Gravity.START : Gravity.CENTER_HORIZONTAL);

        // The which value lets one listener used for both buttons tell them apart.
        bindButton((Button) v.findViewById(R.id.dialog_common_negative), options.negativeText,
                options.negativeListener, DialogInterface.BUTTON_NEGATIVE);
        bindButton((Button) v.findViewById(R.id.dialog_common_positive), options.positiveText,
                options.positiveListener, DialogInterface.BUTTON_POSITIVE);

        // Applied while the view is built, before the dialog is shown. False blocks both the back
        // key and touches outside the dialog.
        setCancelable(options.cancelable);

        return v;
    }

    /**
     * Shared by both buttons: a null text hides the button, and otherwise the click calls the
     * listener before closing the dialog.
     */
    private void bindButton(Button button, CharSequence text, DialogInterface.OnClickListener listener, int which) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick(this, which);
            }
            // Dismissing with state loss allowed means a click that arrives after the activity has
            // saved its state does not throw IllegalStateException.
            dismissAllowingStateLoss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Removes the default window frame, so only the layout's own background is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Centred unless setBottomGravity was called. The width always fills the screen and the
        // height wraps the content.
        params.gravity = options.gravity;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Listeners call this to close the dialog; it only dismisses.
     */
    @Override
    public void cancel() {
        dismissAllowingStateLoss();
    }

    /**
     * Defaults: message centred, dialog cancelable, window centred, no buttons until their text is
     * set.
     */
    private class CommonDialogOptions {
        private CharSequence title;
        private CharSequence message;

        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;

        private Alignment alignment = Alignment.CENTER;
        private boolean cancelable = true;
        private int gravity = Gravity.CENTER;
    }

    /**
     * The context is used only to resolve string resources, so an application context will do.
     */
    public static class Builder {
        private Context context;
        /**
         * The builder creates the dialog up front and edits its options directly. create returns
         * that same instance, so one builder yields one dialog.
         */
        private CommonDialog dialog = new CommonDialog();
        private CommonDialogOptions options = dialog.options;

        public Builder(Context context) {
            this.context = context;
        }

        public CommonDialog.Builder setTitle(int resId) {
            options.title = context.getString(resId);
            return this;
        }

        public CommonDialog.Builder setTitle(String title) {
            options.title = title;
            return this;
        }

        public CommonDialog.Builder setMessage(int resId) {
            options.message = context.getString(resId);
            return this;
        }

        public CommonDialog.Builder setMessage(String message) {
            options.message = message;
            return this;
        }

        public CommonDialog.Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(resId), listener);
        }

        public CommonDialog.Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            options.positiveText = text;
            options.positiveListener = listener;
            return this;
        }

        public CommonDialog.Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(resId), listener);
        }

        public CommonDialog.Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            options.negativeText = text;
            options.negativeListener = listener;
            return this;
        }

        public CommonDialog.Builder setAlignment(Alignment alignment) {
            options.alignment = alignment;
            return this;
        }

        /**
         * Shows the dialog at the bottom of the screen instead of the centre.
         */
        public CommonDialog.Builder setBottomGravity() {
            options.gravity = Gravity.BOTTOM;
            return this;
        }

        public CommonDialog.Builder setCancelable(boolean cancelable) {
            options.cancelable = cancelable;
            return this;
        }

        public CommonDialog create() {
            return dialog;
        }
    }
}
