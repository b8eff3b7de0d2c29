package com.huawei.av80.printer_honor.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: Glide's compiler generates GlideApp and GlideRequests from it.
 */
@GlideModule
public final class AppGlide extends AppGlideModule {
}
