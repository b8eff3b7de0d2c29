/*
 * Fluent builder: with creates it, append and appendLineBreaks grow one SpannableStringBuilder,
 * and build turns each URLSpan into a ClickableSpan over the same range that passes the href to
 * the listener. The listener is read when a link is tapped, so setting it after build still works.
 */
package com.huawei.av80.printer_honor.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Joins string resources into one text for a TextView with LinkMovementMethod. A link inside a
 * string is written as &lt;a href="key"&gt;text&lt;/a&gt;; tapping it passes the key to the
 * listener instead of opening a browser.
 */
public class LinkTextBuilder {

    public interface OnLinkClickListener {
        void onLinkClick(String key);
    }

    private final Context context;
    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private OnLinkClickListener listener;

    private LinkTextBuilder(Context context) {
        this.context = context;
    }

    public static LinkTextBuilder with(Context context) {
        return new LinkTextBuilder(context);
    }

    public LinkTextBuilder append(int resId) {
        // getText keeps the resource's styling, which is where the URLSpans from its links come
        // from.
        text.append(context.getText(resId));
        return this;
    }

    /**
     * A count of zero or less appends nothing.
     */
    public LinkTextBuilder appendLineBreaks(int count) {
        for (int i = 0; i < count; i++) {
            text.append('\n');
        }
        return this;
    }

    public LinkTextBuilder setOnLinkClickListener(OnLinkClickListener listener) {
        this.listener = listener;
        return this;
    }

    public CharSequence build() {
        // The span array is taken before the loop, so removing and adding spans inside it does not
        // change what is visited.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String key = span.getURL();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // With the URLSpan gone, tapping no longer opens the href as a web address.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) {
                        listener.onLinkClick(key);
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The builder itself is returned, not a copy: later appends change this text, and a second
        // build converts only the links added since.
        return text;
    }
}
