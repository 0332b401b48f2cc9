package collections;

import java.util.Arrays;
import java.util.List;

/**
 * Array to list.
 */
public final class ListUtils {
    private ListUtils() {
    }

    public static List asList(Object[] values) {
        return Arrays.asList(values);
    }
}
