/*
 * Checks that GuidePagerAdapter yields three pages, each an ImageView with a drawable that
 * instantiateItem adds to the container and destroyItem removes again.
 */
package com.huawei.av80.printer_honor.adapter;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuidePagerAdapterTest {

    @Test
    public void buildsTheThreeGuidePagesFromTheirDrawables() {
        Application app = RuntimeEnvironment.getApplication();
        GuidePagerAdapter adapter = new GuidePagerAdapter(app);
        FrameLayout pager = new FrameLayout(app);

        assertEquals(3, adapter.getCount());
        for (int i = 0; i < 3; i++) {
            ImageView page = (ImageView) adapter.instantiateItem(pager, i);
            assertSame(pager, page.getParent());
            assertNotNull(page.getDrawable());
            adapter.destroyItem(pager, i, page);
        }
        // Every destroyItem must remove the view its instantiateItem added, leaving the container
        // empty after all three.
        assertEquals(0, pager.getChildCount());
    }
}
