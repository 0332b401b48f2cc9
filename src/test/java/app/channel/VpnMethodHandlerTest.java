/*
 * Drives VpnMethodHandler directly: kind 0 with a list of strings searched in a text from a start
 * index, and kind 1 built on a SafeCollector and called as a fold step with a running count and
 * one context element. The scope helper builds ScopeCoroutine chains to test how an emitting
 * context is traced back to the collector's job. The other helpers turn results into plain values
 * for the asserts.
 */
package app.channel;

import static org.junit.Assert.*;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;

import org.junit.Test;

/**
 * VpnMethodHandler kind 0 (find the first of several strings) and kind 1 (flow invariant check).
 */
public class VpnMethodHandlerTest {

    private static int[] find(List<String> strings, CharSequence text, int start) {
        // A match comes back as a Pair of position and length; the helper turns it into an int
        // array, or null.
        Pair match = (Pair) new VpnMethodHandler(strings, 0).invoke(text, start);
        return match == null ? null : new int[] {(Integer) match.getFirst(), (Integer) match.getSecond()};
    }

    private static Object count(CoroutineContext collectContext, int count, CoroutineContext.Element element) {
        // The collector's lambda never runs; only its collect context matters to kind 1.
        return new VpnMethodHandler(new SafeCollector<>((value, continuation) -> Unit.INSTANCE, collectContext), 1)
                .invoke(count, element);
    }

    /** A scope coroutine whose parent is the job in the given context, if any. */
    public static ScopeCoroutine<Object> scope(CoroutineContext context) {
        // The continuation is never resumed here; only the coroutine's parent link is used.
        return new ScopeCoroutine<>(context, new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        });
    }

    @Test
    public void kindZeroFindsFirstListedStringFromIndex() {
        // Both strings match at 1; the first listed wins, so the length is 2 even though "abc" is
        // longer.
        assertArrayEquals(new int[] {1, 2}, find(List.of("ab", "abc"), "xabc", 0));
        // The same text as a StringBuilder, with "abc" listed first, gives length 3.
        assertArrayEquals(new int[] {1, 3}, find(List.of("abc", "ab"), new StringBuilder("xabc"), 0));
        // Searching from 2 skips the match at 1 and finds the one at 4.
        assertArrayEquals(new int[] {4, 2}, find(List.of("::"), "a::b::", 2));
        assertArrayEquals(new int[] {4, 2}, find(List.of("::"), new StringBuilder("a::b::"), 2));
        assertNull(find(List.of("::"), "a::b", 2));
        // A start at the text's end finds nothing.
        assertNull(find(List.of("bc", "c"), "abc", 3));
        assertNull(find(List.of("bc", "c"), new StringBuilder("abc"), 3));
        // A start past the end gives null instead of throwing.
        assertNull(find(List.of("a", "b"), "ab", 5));
    }

    @Test
    public void kindOneCountsMatchingElements() {
        Job job = JobKt.Job(null);
        // An element that is the collector's own job adds one to the count.
        assertEquals(3, count(job, 2, job));
        // Scope coroutines are followed up to their parent, so a chain of two scopes on the job
        // counts as that job.
        assertEquals(3, count(job, 2, scope(scope(job))));
        // With no job on either side the count stays unchanged.
        assertEquals(2, count(EmptyCoroutineContext.INSTANCE, 2, scope(EmptyCoroutineContext.INSTANCE)));
        CoroutineName other = new CoroutineName("other");
        // A non-job element that is the collector's own counts.
        assertEquals(3, count(other, 2, other));
        // An element missing from the collect context gives Integer.MIN_VALUE as a mismatch
        // marker.
        assertEquals(Integer.MIN_VALUE, count(EmptyCoroutineContext.INSTANCE, 2, other));
    }

    @Test
    public void kindOneRejectsEmissionFromAnotherCoroutine() {
        Job job = JobKt.Job(null);
        // A child job is another coroutine, so the invariant check throws.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> count(job, 0, JobKt.Job(job)));
        assertTrue(e.getMessage().startsWith("Flow invariant is violated"));
        // A scope with no parent job does not reach the collector's job.
        assertThrows(IllegalStateException.class, () -> count(job, 0, scope(EmptyCoroutineContext.INSTANCE)));
        // A job on the emitting side with none on the collecting side is rejected too.
        assertThrows(IllegalStateException.class, () -> count(EmptyCoroutineContext.INSTANCE, 0, job));
    }
}
