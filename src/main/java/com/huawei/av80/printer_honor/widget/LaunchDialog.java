/*
 * Builder fills an options object shared with the dialog. onCreateView reads it once to set the
 * checkbox, show or hide the link and wire the OK button, and onStart widens the window to the
 * screen width. It sets no style and no cancelable flag, so the framework defaults apply, and the
 * builder's context is not kept.
 */
package com.huawei.av80.printer_honor.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.home.LegalStatementActivity;

/**
 * Consent dialog: a notice, a checkbox the user ticks to join the experience improvement
 * programme, an optional link to the privacy statement and an OK button. Ticking or unticking the
 * box reports the new state to the listener given to the builder.
 */
public class LaunchDialog extends DialogFragment {
    /**
     * Shared with Builder, which writes it before the view is built.
     */
    private LaunchDialogOptions options = new LaunchDialogOptions();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_launch, container, false);

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.dialog_launch_checkbox);
        // The initial state is set before the listener, so only the user's changes reach it.
        checkBox.setChecked(options.checked);
        checkBox.setOnCheckedChangeListener(options.checkedListener);

        TextView link = (TextView) v.findViewById(R.id.dialog_launch_link);
        if (options.showHyperText) {
            // The underline is added with OR so that the flags already on the text's paint are
            // kept.
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), LegalStatementActivity.class);
                intent.putExtra("url", "file:///android_asset/LegalInformation.htm");
                intent.putExtra("title", getString(R.string.P01002_00));
                startActivity(intent);
            });
        } else {
            link.setVisibility(View.GONE);
        }

        // OK only closes the dialog; the checkbox state has already been reported on each change,
        // so there is nothing left to collect here.
        v.findViewById(R.id.dialog_launch_ok).setOnClickListener(view -> dismissAllowingStateLoss());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Removes the default window frame, so only the layout's own background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes(params);
    }

    private class LaunchDialogOptions {
        /**
         * Defaults: box unticked, no listener, link shown.
         */
        private boolean checked;
        private CompoundButton.OnCheckedChangeListener checkedListener;
        private boolean showHyperText = true;
    }

    public static class Builder {
        /**
         * Created up front; create returns this same instance, so each builder makes exactly one
         * dialog.
         */
        private LaunchDialog dialog = new LaunchDialog();
        private LaunchDialogOptions options = dialog.options;

        /**
         * The context parameter is not used.
         */
        public Builder(Context context) {
        }

        /**
         * The listener may be null: the box then only shows the state.
         */
        public LaunchDialog.Builder setChecked(boolean checked, CompoundButton.OnCheckedChangeListener listener) {
            options.checked = checked;
            options.checkedListener = listener;
            return this;
        }

        /**
         * The privacy statement link is shown unless this is set to false.
         */
        public LaunchDialog.Builder setShowHyperText(boolean showHyperText) {
            options.showHyperText = showHyperText;
            return this;
        }

        public LaunchDialog create() {
            return dialog;
        }
    }
}
