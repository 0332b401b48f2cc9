/*
 * Splits a string into lines lazily, treating \n, \r and \r\n as line ends. hasNext scans from
 * start to the next delimiter and caches the line bounds in end and delimiterLength, and next
 * returns that slice and moves start past the delimiter.
 */
package app.channel;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator {
    public int end;
    public int delimiterLength;
    public int start;
    // 0 = next line not yet computed, 1 = next line ready, 2 = no more lines
    public int state;
    public final String text;

    public LineIterator(String str) {
        this.text = str;
    }

    @Override
    public final boolean hasNext() {
        // Stays 2 only for a \r\n pair; a lone \n or \r sets 1, and reaching the end of the text
        // sets -1.
        int delimiter = 2;
        int currentState = this.state;
        if (currentState != 0) {
            return currentState == 1;
        }
        // A -1 left by the final line means it was already returned, so iteration stops; a
        // trailing delimiter still yields one empty last line.
        if (this.delimiterLength < 0) {
            this.state = 2;
            return false;
        }
        int length = this.text.length();
        int index = this.start;
        while (true) {
            if (index >= this.text.length()) {
                delimiter = -1;
                break;
            }
            char charAt = this.text.charAt(index);
            if (charAt == '\n' || charAt == '\r') {
                // A "\r\n" pair counts as one two-character delimiter
                if (charAt != '\r' || index + 1 >= this.text.length() || this.text.charAt(index + 1) != '\n') {
                    delimiter = 1;
                }
                length = index;
                break;
            }
            index++;
        }
        this.state = 1;
        this.delimiterLength = delimiter;
        this.end = length;
        return true;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            this.state = 0;
            String substring = this.text.substring(this.start, this.end);
            // For "a\r\nb" the first call returns "a" with end 1 and delimiter length 2, so start
            // becomes 3.
            this.start = this.delimiterLength + this.end;
            return substring;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
