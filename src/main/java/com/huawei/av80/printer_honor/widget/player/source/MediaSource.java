/*
 * Common request data that PlayerController and ImageLoader read: type selects the player, path
 * locates the media, and scale and rotation are filled from media metadata.
 */
package com.huawei.av80.printer_honor.widget.player.source;

public abstract class MediaSource {

    public static class Transform{
        public float scale;
        public float translateX;
        public float translateY;
    }
    public int type;
    public String path;
    /**
     * Default to 1 and may be overwritten with pixel dimensions when a video or image is prepared.
     */
    public int scaleX = 1;
    public int scaleY = 1;
    public int rotation = 0;
    public Transform transform = null;

    public MediaSource(int type, String path) {
        this.type = type;
        this.path = path;
    }

    public void clear() {
        this.type = 0;
        this.path = null;
    }

    /**
     * True for the same object, or for two sources with equal type and equal non-null path. A
     * source with a null path matches only itself.
     */
    public boolean isSameSource(MediaSource that) {
        return this == that
                || that != null && this.path != null && this.type == that.type && this.path.equals(that.path);
    }
}
