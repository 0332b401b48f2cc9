/*
 * Throws IllegalArgumentException with the given message; fail never returns normally.
 */
package checks;

/**
 * Argument failures.
 */
public final class Checks {
    private Checks() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
