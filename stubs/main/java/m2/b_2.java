package m2;

/**
 * Stand-in for Kotlin's IntProgression (kotlin-stdlib under its short name): h is the last value
 * the progression from first towards last by step reaches.
 */
public final class b_2 {
    public final int h;

    public b_2(int first, int last, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step > 0) {
            this.h = first >= last ? last : last - differenceModulo(last, first, step);
        } else {
            this.h = first <= last ? last : last + differenceModulo(first, last, -step);
        }
    }

    private static int differenceModulo(int a, int b, int c) {
        return Math.floorMod(Math.floorMod(a, c) - Math.floorMod(b, c), c);
    }
}
