/*
 * Static helpers that set the slide animation for the screen change just started or finished.
 */
package com.huawei.av80.printer_honor.util;

import android.app.Activity;

import com.huawei.av80.printer_honor.R;

/**
 * Slide transitions between screens; each call goes right after startActivity or finish.
 */
public class ActivityTransitions {

    /**
     * Forward: the new screen comes in from the right and the current one leaves to the left.
     */
    public static void applyTransition(Activity activity) {
        // overridePendingTransition takes the incoming screen's animation first, then the outgoing
        // one's, and only affects the transition that is pending now.
        activity.overridePendingTransition(R.anim.transition_enter_in, R.anim.transition_enter_out);
    }

    /**
     * Back: the previous screen comes in from the left and the closing one leaves to the right.
     */
    public static void applyExitTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.transition_exit_in, R.anim.transition_exit_out);
    }
}
