/*
 * Immutable value holding a window's left, top, right and bottom system-bar insets, as
 * InsetsReader reads them or as zeros from LegacyCalculator.
 */
package view;

/**
 * A window's system-bar insets in pixels.
 */
public final class WindowInsetsSnapshot {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public WindowInsetsSnapshot(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
