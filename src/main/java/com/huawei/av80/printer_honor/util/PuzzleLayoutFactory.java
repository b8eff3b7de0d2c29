/*
 * Builds a PuzzleLayout of straight cuts for a piece count and theme id. Each addLine splits one
 * area in two; each cutAreaEqualPart turns one area into the given number of equal parts. The
 * first argument picks the area by its index among the areas made so far, so each call depends on
 * the cuts before it. Reordering calls in a case cuts different pieces and gives another shape.
 */
package com.huawei.av80.printer_honor.util;

import com.xiaopo.flying.puzzle.Line;
import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * The collage layouts, by piece count and theme. Type 1 is the straight layouts (areas cut by
 * straight lines), the only type there is. A theme a piece count has no layout for gives that
 * count's first layout; a count without themes gives equal rows.
 */
public class PuzzleLayoutFactory {

    public static PuzzleLayout create(int type, int pieceCount, int theme) {
        // Starts as one area, index 0, covering the whole frame.
        PuzzleLayout layout = new PuzzleLayout();
        switch (pieceCount) {
            case 2:
                // Only theme 1 gives the side-by-side split; every other theme value, including 0,
                // gives top and bottom.
                if (theme == 1) {
                    // Left and right.
                    layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                } else {
                    // Top and bottom.
                    layout.addLine(0, Line.Direction.HORIZONTAL, 1f / 2);
                }
                break;
            case 3:
                // Counts: a cut of area 0 into three gives 3, and two single lines give 1 + 1 + 1
                // = 3; every theme here must end at three pieces.
                switch (theme) {
                    case 1:
                        // Three columns.
                        layout.cutAreaEqualPart(0, 3, Line.Direction.VERTICAL);
                        break;
                    case 3:
                        // Top half, bottom half in two columns.
                        layout.addLine(0, Line.Direction.HORIZONTAL, 1f / 2);
                        layout.addLine(1, Line.Direction.VERTICAL, 1f / 2);
                        break;
                    case 5:
                        // Left half, right half in two rows.
                        layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                        layout.addLine(1, Line.Direction.HORIZONTAL, 1f / 2);
                        break;
                    case 6:
                        // Top half in two columns, bottom half.
                        layout.addLine(0, Line.Direction.HORIZONTAL, 1f / 2);
                        // Both lines cut area 0, which after the first cut is the top half, so the
                        // vertical line splits only the top.
                        layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                        break;
                    default:
                        // Three rows.
                        layout.cutAreaEqualPart(0, 3, Line.Direction.HORIZONTAL);
                        break;
                }
                break;
            case 4:
                // Only themes 6 and 8 change the shape; any other value gives the two by two grid.
                switch (theme) {
                    case 6:
                        // Large top, three columns below.
                        layout.addLine(0, Line.Direction.HORIZONTAL, 2f / 3);
                        layout.cutAreaEqualPart(1, 3, Line.Direction.VERTICAL);
                        break;
                    case 8:
                        // Large left, three rows on the right.
                        layout.addLine(0, Line.Direction.VERTICAL, 2f / 3);
                        layout.cutAreaEqualPart(1, 3, Line.Direction.HORIZONTAL);
                        break;
                    default:
                        // Two by two.
                        layout.addLine(0, Line.Direction.HORIZONTAL, 1f / 2);
                        layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                        // The third line cuts area 2, not 0, so the lower half is split too;
                        // cutting area 0 again would divide the upper-left quarter instead.
                        layout.addLine(2, Line.Direction.VERTICAL, 1f / 2);
                        break;
                }
                break;
            case 5:
                // Themes 18 to 23 each add up to five: for example theme 18 is 1 + 1 (half line) +
                // 2 (area 0 into three) + 1 = 5.
                switch (theme) {
                    case 18:
                        // Three columns on top, two below.
                        layout.addLine(0, Line.Direction.HORIZONTAL, 1f / 2);
                        layout.cutAreaEqualPart(0, 3, Line.Direction.VERTICAL);
                        layout.addLine(3, Line.Direction.VERTICAL, 1f / 2);
                        break;
                    case 19:
                        // Two rows on the left, three on the right.
                        layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                        layout.addLine(0, Line.Direction.HORIZONTAL, 1f / 2);
                        layout.cutAreaEqualPart(2, 3, Line.Direction.HORIZONTAL);
                        break;
                    case 20:
                        // Three rows on the left, two on the right.
                        layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                        layout.cutAreaEqualPart(0, 3, Line.Direction.HORIZONTAL);
                        layout.addLine(3, Line.Direction.HORIZONTAL, 1f / 2);
                        break;
                    case 21:
                        // Two on top, one across the middle, two below.
                        layout.cutAreaEqualPart(0, 3, Line.Direction.HORIZONTAL);
                        layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                        layout.addLine(3, Line.Direction.VERTICAL, 1f / 2);
                        break;
                    case 22:
                        // Large left, two by two on the right.
                        layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                        layout.addLine(1, Line.Direction.HORIZONTAL, 1f / 2);
                        layout.addLine(1, Line.Direction.VERTICAL, 1f / 2);
                        layout.addLine(3, Line.Direction.VERTICAL, 1f / 2);
                        break;
                    case 23:
                        // Large top, four columns below.
                        layout.addLine(0, Line.Direction.HORIZONTAL, 1f / 2);
                        // 1 + 1 + 3 = 5: the lower half is cut into four equal columns, so the top
                        // half is the large piece.
                        layout.cutAreaEqualPart(1, 4, Line.Direction.VERTICAL);
                        break;
                    default:
                        // Two columns on top, three below.
                        layout.addLine(0, Line.Direction.HORIZONTAL, 1f / 2);
                        layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                        // Default count: two halves, the top split in two (3 areas), then area 2
                        // cut into three gives 5.
                        layout.cutAreaEqualPart(2, 3, Line.Direction.VERTICAL);
                        break;
                }
                break;
            case 6:
                // Themes 1 and 13 have their own layouts; any other value gives three rows of two.
                switch (theme) {
                    case 1:
                        // Two rows of three.
                        layout.addLine(0, Line.Direction.HORIZONTAL, 1f / 2);
                        layout.cutAreaEqualPart(0, 3, Line.Direction.VERTICAL);
                        // After the top row becomes areas 0 to 2, the bottom half is area 3;
                        // cutting it into three gives six.
                        layout.cutAreaEqualPart(3, 3, Line.Direction.VERTICAL);
                        break;
                    case 13:
                        // Two columns on the top half, two by two on the bottom half.
                        layout.addLine(0, Line.Direction.HORIZONTAL, 1f / 2);
                        layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                        layout.addLine(2, Line.Direction.HORIZONTAL, 1f / 2);
                        layout.addLine(2, Line.Direction.VERTICAL, 1f / 2);
                        layout.addLine(4, Line.Direction.VERTICAL, 1f / 2);
                        break;
                    default:
                        // Three rows of two.
                        layout.cutAreaEqualPart(0, 3, Line.Direction.HORIZONTAL);
                        layout.addLine(0, Line.Direction.VERTICAL, 1f / 2);
                        layout.addLine(2, Line.Direction.VERTICAL, 1f / 2);
                        layout.addLine(4, Line.Direction.VERTICAL, 1f / 2);
                        break;
                }
                break;
            default:
                // Counts without a case, such as 1 or 7, give that many equal horizontal strips; 7
                // gives seven rows of one seventh each.
                layout.cutAreaEqualPart(0, pieceCount, Line.Direction.HORIZONTAL);
                break;
        }
        return layout;
    }
}
