package a2;

/**
 * Stand-in for Kotlin's Unit (kotlin-stdlib under its short name): a is the only value.
 */
public final class h_2 {
    public static final h_2 a = new h_2();

    private h_2() {
    }
}
