/*
 * Picks a fixed-geometry layout by integer view type and pushes its size and rectangle onto a
 * LayoutTarget. The constructor applies type 3 at once without animation. switchMode rebuilds the
 * layout only when the type changes, and sets the size before the rectangle.
 */
package com.huawei.av80.printer_honor.widget.layout;

import android.util.Log;

import com.huawei.av80.printer_honor.widget.ability.AppLog;
import com.huawei.av80.printer_honor.widget.ability.view.LayoutTarget;

public class LayoutManager {

    public static final String TAG = LayoutManager.class.getSimpleName();

    private LayoutTarget view;
    private ViewLayout layout = null;
    private int viewType = -1;

    private static void log(String msg, int level) {
        AppLog.log(TAG, msg, level);
    }

    /**
     * Starts in type 3 (HalfLayout): size 950 by 450, then setRect(100, 450, 0, 0), passed as top,
     * left, offsetX, offsetY.
     */
    public LayoutManager(LayoutTarget view) {
        this.view = view;
        layout = createLayout(3);
        setViewType(3);
        applySize();
        view.setRect(layout.getTop(), layout.getLeft(), layout.getOffsetX(), layout.getOffsetY());
    }

    public void switchMode(int viewType, boolean animated) {
        log("modeSwitch viewType: " + viewType, Log.DEBUG);
        if (getViewType() == viewType) {
            log("is same view type", Log.VERBOSE);
        } else {
            // The size is set before the position, and the recorded type is updated only after the
            // view has changed. Example: switchMode(5, true) sets the size to 480 by 200, then
            // animates to rect (145, 480, 0, -85).
            layout = createLayout(viewType);
            applySize();
            applyLayout(animated);
            setViewType(viewType);
        }
    }

    private int getViewType() {
        return viewType;
    }

    private void setViewType(int viewType) {
        this.viewType = viewType;
    }

    private void applyLayout(boolean animated) {
        if (animated) {
            view.setRectAnimated(layout.getTop(), layout.getLeft(), layout.getOffsetX(), layout.getOffsetY());
        } else {
            view.setRect(layout.getTop(), layout.getLeft(), layout.getOffsetX(), layout.getOffsetY());
        }
    }

    private void applySize() {
        view.setSize(layout.getWidth(), layout.getHeight());
    }

    private ViewLayout createLayout(int viewType) {
        ViewLayout layout;
        switch (viewType) {
            case 6:
                layout = new WideLayout();
                break;
            case 3:
                layout = new HalfLayout();
                break;
            case 5:
                layout = new CompactLayout();
                break;
            case 2:
                layout = new TallLayout();
                break;
            // Any other type gets HalfLayout, yet switchMode still records the requested number,
            // so asking again for that same number does nothing.
            default:
                layout = new HalfLayout();
                break;
        }
        return layout;
    }
}
