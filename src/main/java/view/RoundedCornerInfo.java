/*
 * Holds one display corner: which corner, its radius and the centre of its arc, stored as passed.
 */
package view;

import android.graphics.Point;

/**
 * A display corner: position 0 top-left to 3 bottom-right, its radius and centre.
 */
public final class RoundedCornerInfo {
    public final int position;
    public final int radius;
    public final Point center;

    public RoundedCornerInfo(int position, int radius, Point center) {
        this.position = position;
        this.radius = radius;
        this.center = center;
    }
}
