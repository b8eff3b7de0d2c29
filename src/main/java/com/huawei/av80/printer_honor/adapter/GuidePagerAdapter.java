/*
 * Supplies a ViewPager with three full-page images that are built once in the constructor and kept
 * for the adapter's lifetime. Pages are attached to and detached from the container on demand.
 * releaseImages drops the drawables and empties the list once the pages are no longer needed.
 */
package com.huawei.av80.printer_honor.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;

import java.util.ArrayList;
import java.util.List;

public class GuidePagerAdapter extends PagerAdapter {
    private List<ImageView> images = new ArrayList<>();

    public GuidePagerAdapter(Context context) {
        images.add(createImageView(R.drawable.launch_01, context));
        images.add(createImageView(R.drawable.launch_02, context));
        images.add(createImageView(R.drawable.launch_03, context));
    }

    private ImageView createImageView(int resId, Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        return imageView;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same ImageView instance always serves its position, so it must have been removed by
        // destroyItem before it can be added to a container again.
        ImageView img = images.get(position);
        container.addView(img);
        return img;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the views themselves, so the key returned by instantiateItem is compared by
        // identity.
        return view == object;
    }

    /**
     * Setting resource 0 leaves each view without a drawable, and after the clear getCount returns
     * zero.
     */
    public void releaseImages() {
        for (ImageView image : images) {
            image.setImageResource(0);
        }
        images.clear();
    }
}
