/*
 * Stands in for the PuzzleView library (com.xiaopo.flying.puzzle), which no registry serves: a
 * straight puzzle layout, the whole frame cut by straight lines into areas, one piece each.
 * Areas are kept as fractions of the frame (0..1), in piece order.
 */
package com.xiaopo.flying.puzzle;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PuzzleLayout {

    private final List<RectF> areas = new ArrayList<>();

    public PuzzleLayout() {
        areas.add(new RectF(0f, 0f, 1f, 1f));
    }

    public int getAreaCount() {
        return areas.size();
    }

    /**
     * The area of piece index, as fractions of the frame.
     */
    public RectF getArea(int index) {
        return areas.get(index);
    }

    /**
     * Cuts the area at position with a line at ratio of its height (HORIZONTAL) or width
     * (VERTICAL). The first part keeps position and the second follows it.
     */
    public void addLine(int position, Line.Direction direction, float ratio) {
        RectF area = areas.get(position);
        RectF second = new RectF(area);
        if (direction == Line.Direction.HORIZONTAL) {
            area.bottom = second.top = area.top + area.height() * ratio;
        } else {
            area.right = second.left = area.left + area.width() * ratio;
        }
        areas.add(position + 1, second);
    }

    /**
     * Cuts the area at position into part equal parts, in order from top or left.
     */
    public void cutAreaEqualPart(int position, int part, Line.Direction direction) {
        for (int i = 0; i < part - 1; i++) {
            addLine(position + i, direction, 1f / (part - i));
        }
    }
}
