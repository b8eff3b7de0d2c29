/*
 * Thin wrappers that start a Glide load of a URI into an ImageView, tied to the given context's
 * lifecycle; one overload adds a request listener.
 */
package com.huawei.av80.printer_honor.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;

/**
 * Loads pictures into views through Glide.
 */
public class ImageLoader {

    public static void load(Context context, Uri uri, ImageView view) {
        // Glide.with binds the request to the context, so a load started from an activity stops
        // when that activity is destroyed.
        Glide.with(context).load(uri).into(view);
    }

    /**
     * The listener hears the outcome first; returning false lets Glide still set the image.
     */
    public static void load(Context context, Uri uri, RequestListener<Drawable> listener, ImageView view) {
        Glide.with(context).load(uri).listener(listener).into(view);
    }
}
