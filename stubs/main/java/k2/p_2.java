package k2;

/**
 * Stand-in for Kotlin's two-argument function type (kotlin-stdlib under its short name).
 */
public interface p_2 {
    Object e(Object first, Object second);
}
