/*
 * Reports zero insets on every side, as a new snapshot each call.
 */
package view;

/**
 * Insets where no window is at hand to read them from: none.
 */
public class LegacyCalculator {
    public WindowInsetsSnapshot compute() {
        return new WindowInsetsSnapshot(0, 0, 0, 0);
    }
}
