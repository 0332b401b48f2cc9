package androidx.datastore.preferences.protobuf;

/**
 * Message builders.
 */
public final class e_2 {
    private e_2() {
    }

    /** The message followed by the value. */
    public static String g(int value, String message) {
        return message + value;
    }

    /** The four parts joined. */
    public static String h(String first, int second, String third, int fourth) {
        return first + second + third + fourth;
    }
}
