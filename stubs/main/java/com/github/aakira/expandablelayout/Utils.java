/*
 * Stands in for the ExpandableLayout library (com.github.aakira:expandablelayout), which no
 * registry serves. Only what HelpAdapter uses: the linear interpolator.
 */
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {

    public static final int LINEAR_INTERPOLATOR = 8;

    /**
     * Only LINEAR_INTERPOLATOR is provided by this replacement.
     */
    public static TimeInterpolator createInterpolator(int interpolatorType) {
        if (interpolatorType != LINEAR_INTERPOLATOR) {
            throw new IllegalArgumentException("interpolator type not provided: " + interpolatorType);
        }
        return new LinearInterpolator();
    }
}
