package a1;

/**
 * Stand-in for kotlin-stdlib's argument check helper under its short name.
 */
public final class b_2 {
    private b_2() {
    }

    public static void A(String message) {
        throw new IllegalArgumentException(message);
    }
}
