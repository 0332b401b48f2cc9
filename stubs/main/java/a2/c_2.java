package a2;

/**
 * Stand-in for Kotlin's Pair (kotlin-stdlib under its short name): g is the first value, h the
 * second.
 */
public final class c_2 {
    public final Object g;
    public final Object h;

    public c_2(Object first, Object second) {
        this.g = first;
        this.h = second;
    }
}
