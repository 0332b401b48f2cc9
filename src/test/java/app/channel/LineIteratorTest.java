/*
 * Checks how LineIterator splits text and how it behaves as an iterator, through a helper that
 * drains it into a list.
 */
package app.channel;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

/**
 * LineIterator splits on each kind of line break and keeps the last piece.
 */
public class LineIteratorTest {

    private static List<Object> lines(String text) {
        List<Object> out = new ArrayList<>();
        new LineIterator(text).forEachRemaining(out::add);
        return out;
    }

    @Test
    public void splitsOnEachBreakKeepingTheLastPiece() {
        // "\r\n" counts as one break while "\r\r" gives an empty line, and a trailing break leaves
        // a final empty piece.
        assertEquals(List.of("a", "b", "", "c", ""), lines("a\r\nb\r\rc\n"));
        // "\n\r" is two breaks, not one, so three empty pieces.
        assertEquals(List.of("", "", ""), lines("\n\r"));
        // Empty text still yields one empty line.
        assertEquals(List.of(""), lines(""));
    }

    @Test
    public void exhaustedIteratorThrowsAndIsReadOnly() {
        LineIterator it = new LineIterator("a");
        assertTrue(it.hasNext());
        // Calling hasNext twice must not advance.
        assertTrue(it.hasNext());
        assertEquals("a", it.next());
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
        assertThrows(UnsupportedOperationException.class, it::remove);
    }
}
