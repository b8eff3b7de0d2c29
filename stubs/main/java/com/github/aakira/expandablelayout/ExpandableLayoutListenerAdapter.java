/*
 * Stands in for the ExpandableLayout library (com.github.aakira:expandablelayout), which no
 * registry serves. Only what HelpAdapter uses: the callbacks before opening and closing.
 */
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter {

    /**
     * Called when the layout starts to open.
     */
    public void onPreOpen() {
    }

    /**
     * Called when the layout starts to close.
     */
    public void onPreClose() {
    }
}
