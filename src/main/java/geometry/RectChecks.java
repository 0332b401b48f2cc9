/*
 * Throws IllegalArgumentException with the given message; fail never returns normally.
 */
package geometry;

/**
 * Rectangle failures.
 */
public final class RectChecks {
    private RectChecks() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
