package app.channel;

import static org.junit.Assert.*;

import d2.f_2;
import d2.g_2;
import d2.i_2;

import java.util.List;

import org.junit.Test;

import q2.v0_2;

import v2.q_2;

/**
 * VpnMethodHandler kind 0 (find the first of several strings) and kind 1 (flow invariant check).
 */
public class VpnMethodHandlerTest {

    private static int[] find(List<String> strings, CharSequence text, int start) {
        a2.c_2 match = (a2.c_2) new VpnMethodHandler(strings, 0).e(text, start);
        return match == null ? null : new int[] {(Integer) match.g, (Integer) match.h};
    }

    private static Object count(i_2 collectContext, int count, f_2 element) {
        return new VpnMethodHandler(new u2.h_2(collectContext), 1).e(count, element);
    }

    @Test
    public void kindZeroFindsFirstListedStringFromIndex() {
        assertArrayEquals(new int[] {1, 2}, find(List.of("ab", "abc"), "xabc", 0));
        assertArrayEquals(new int[] {1, 3}, find(List.of("abc", "ab"), new StringBuilder("xabc"), 0));
        assertArrayEquals(new int[] {4, 2}, find(List.of("::"), "a::b::", 2));
        assertArrayEquals(new int[] {4, 2}, find(List.of("::"), new StringBuilder("a::b::"), 2));
        assertNull(find(List.of("::"), "a::b", 2));
        assertNull(find(List.of("bc", "c"), "abc", 3));
        assertNull(find(List.of("bc", "c"), new StringBuilder("abc"), 3));
        assertNull(find(List.of("a", "b"), "ab", 5));
    }

    @Test
    public void kindOneCountsMatchingElements() {
        v0_2 job = new v0_2(null);
        assertEquals(3, count(job, 2, job));
        assertEquals(3, count(job, 2, new q_2(new q_2(job))));
        assertEquals(2, count(key -> null, 2, new q_2(null)));
        g_2 key = new g_2() { };
        f_2 other = () -> key;
        assertEquals(3, count(other, 2, other));
        assertEquals(Integer.MIN_VALUE, count(k -> null, 2, other));
    }

    @Test
    public void kindOneRejectsEmissionFromAnotherCoroutine() {
        v0_2 job = new v0_2(null);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> count(job, 0, new v0_2(job)));
        assertTrue(e.getMessage().startsWith("Flow invariant is violated"));
        assertThrows(IllegalStateException.class, () -> count(job, 0, new q_2(null)));
        assertThrows(IllegalStateException.class, () -> count(key -> null, 0, job));
    }
}
