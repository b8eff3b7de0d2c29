/*
 * Checks the calls LayoutManager makes on its LayoutTarget for a sequence of modes, recording each
 * call as a text line so the order and values can be compared in one assertion.
 */
package com.huawei.av80.printer_honor.widget.layout;

import com.huawei.av80.printer_honor.widget.ability.view.LayoutTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LayoutManagerTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * Records setRect and setRectAnimated under different words, so the test can tell which one a
     * mode used.
     */
    private final LayoutTarget target = new LayoutTarget() {
        @Override
        public void setRect(float top, float left, float offsetX, float offsetY) {
            calls.add("rect " + top + " " + left + " " + offsetX + " " + offsetY);
        }

        @Override
        public void setRectAnimated(float top, float left, float offsetX, float offsetY) {
            calls.add("animated " + top + " " + left + " " + offsetX + " " + offsetY);
        }

        @Override
        public void setSize(float width, float height) {
            calls.add("size " + width + " " + height);
        }
    };

    @Test
    public void eachModeSetsItsSizeThenItsPlace() {
        LayoutManager manager = new LayoutManager(target);
        // Each switch makes exactly one size call followed by one place call; mode 5 with true
        // sets its place directly, while mode 5 with false uses the animated call with a -85
        // vertical offset.
        manager.switchMode(5, true);
        manager.switchMode(5, false);
        manager.switchMode(2, false);
        manager.switchMode(6, false);
        // Mode 9 gives the same size and place as the first switch.
        manager.switchMode(9, false);
        assertEquals(Arrays.asList(
                "size 950.0 450.0", "rect 100.0 450.0 0.0 0.0",
                "size 480.0 200.0", "animated 145.0 480.0 0.0 -85.0",
                "size 870.0 300.0", "rect 50.0 550.0 0.0 0.0",
                "size 950.0 950.0", "rect 100.0 950.0 0.0 0.0",
                "size 950.0 450.0", "rect 100.0 450.0 0.0 0.0"), calls);
    }
}
