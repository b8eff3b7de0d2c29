/*
 * A busy indicator: a DialogFragment with an animated icon, an optional title and a percentage
 * text, set up through Builder before it is shown. Builder writes straight into the options of the
 * one dialog it creates, so build returns that instance and setters called later still take effect
 * until onCreateView reads them. show adds the fragment with a plain commit, and cancel dismisses
 * while allowing state loss.
 */
package com.huawei.av80.printer_honor.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.density.DensityUtil;

public class BusyDialog extends DialogFragment implements DialogInterface {
    /**
     * Defaults: no title, not cancelable, NO_GRAVITY.
     */
    private BusyDialogOptions options = new BusyDialogOptions();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Text size example: a 1080 px wide screen gives 1080 / 25 = 43 px by integer division,
        // which pixelsToDp converts, and setTextSize then treats that number as sp.
        View v = inflater.inflate(R.layout.dialog_busy, container, false);

        if (options.title != null) {
            ((TextView) v.findViewById(R.id.dialog_busy_title)).setText(options.title);
        }
        // scale the text size with the screen width
        int dpValue = DensityUtil.pixelsToDp(inflater.getContext(),(inflater.getContext()).getResources().getDisplayMetrics().widthPixels/25);

        ((TextView) v.findViewById(R.id.dialog_busy_title)).setTextSize(dpValue);

        ((TextView) v.findViewById(R.id.dialog_busy_progress)).setTextSize(dpValue);


        ImageView icon = (ImageView) v.findViewById(R.id.dialog_busy_icon);
        // getDrawable is cast to AnimationDrawable, so this resource has to be an animation
        // drawable.
        icon.setImageResource(R.drawable.anim_busy_white);
        ((AnimationDrawable) icon.getDrawable()).start();

        // Cancelable is applied only here, so Builder.setCancelable works only before the view is
        // created.
        setCancelable(options.cancelable);

        return v;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A plain commit, which throws IllegalStateException if the host's state has already been
        // saved.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // options.gravity stays NO_GRAVITY unless changed; Builder has no setter for it.
        params.gravity = options.gravity;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Looks the text view up in the dialog on each call, so it works only while the dialog exists;
     * 42 shows as "42%".
     */
    public void setProgressValue(int progress) {
        ((TextView) getDialog().findViewById(R.id.dialog_busy_progress)).setText(progress + "%");
    }

    @Override
    public void cancel() {
        // Closes the dialog without calling onCancel.
        dismissAllowingStateLoss();
    }

    private class BusyDialogOptions {
        private CharSequence title;
        private boolean cancelable = false;
        private int gravity = Gravity.NO_GRAVITY;
    }

    public static class Builder {
        private Context context;
        /**
         * One dialog per Builder; build returns the same instance each time it is called.
         */
        private BusyDialog dialog = new BusyDialog();
        private BusyDialogOptions options = dialog.options;

        public Builder(Context context) {
            this.context = context;
        }

        public BusyDialog.Builder setTitle(CharSequence title) {
            options.title = title;
            return this;
        }

        public BusyDialog.Builder setTitleRes(int resId) {
            options.title = context.getString(resId);
            return this;
        }

        public BusyDialog.Builder setCancelable(boolean cancelable) {
            options.cancelable = cancelable;
            return this;
        }

        public BusyDialog build() {
            return dialog;
        }
    }
}
