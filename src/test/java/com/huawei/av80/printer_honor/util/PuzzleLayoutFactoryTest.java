/*
 * Checks, for photo counts 2 to 6, that the collage adapter offers the expected number of styles.
 * It also checks that every listed theme builds a layout with exactly that many areas, and that
 * each layout differs from the other themes of the same count.
 */
package com.huawei.av80.printer_honor.util;

import com.huawei.av80.printer_honor.adapter.CollageAdapter;
import com.xiaopo.flying.puzzle.PuzzleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PuzzleLayoutFactoryTest {

    @Test
    public void eachThemeOfACountIsItsOwnLayoutOfThatManyAreas() {
        // The themes CollageActivity's style listeners build, by photo count, and the styles offered.
        int[][] themes = {{0, 1}, {3, 5, 0, 6, 1}, {2, 6, 8}, {17, 18, 19, 22, 20, 21, 23}, {0, 1, 13}};
        // styles[i] and themes[i] belong to count i + 2: for count 2, CollageAdapter(2) must offer
        // 6 styles, and themes 0 and 1 must give two different two-area layouts.
        int[] styles = {6, 7, 8, 7, 6};
        for (int count = 2; count <= 6; count++) {
            assertEquals(styles[count - 2], new CollageAdapter(count).getItemCount());
            Set<List<String>> layouts = new HashSet<>();
            for (int theme : themes[count - 2]) {
                PuzzleLayout layout = PuzzleLayoutFactory.create(1, count, theme);
                assertEquals(count, layout.getAreaCount());
                List<String> areas = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // Two layouts count as the same when every area's short string matches in
                    // order, so the set size equals the theme count only if all of them differ.
                    areas.add(layout.getArea(i).toShortString());
                }
                layouts.add(areas);
            }
            assertEquals(themes[count - 2].length, layouts.size());
        }
    }
}
