package b2;

import a2.c_2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for kotlin-stdlib's mapOf(vararg pairs) under its short name.
 */
public final class o_2 {
    private o_2() {
    }

    /** A map of the pairs in their order; a later pair with the same key replaces the value. */
    public static Map<Object, Object> L(c_2[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (c_2 pair : pairs) {
            map.put(pair.g, pair.h);
        }
        return map;
    }
}
