/*
 * Stands in for the PuzzleView library (com.xiaopo.flying.puzzle), which no registry serves: the
 * direction of a line that cuts an area of a puzzle layout.
 */
package com.xiaopo.flying.puzzle;

public class Line {

    public enum Direction {
        /**
         * A horizontal line: the area is cut into a top and a bottom part.
         */
        HORIZONTAL,
        /**
         * A vertical line: the area is cut into a left and a right part.
         */
        VERTICAL
    }
}
