/*
 * Kotlin-style string helpers; split finds its delimiters through VpnMethodHandler kind 0.
 */
package text;

import app.channel.VpnMethodHandler;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;

/**
 * String helpers.
 */
public final class StringOps {
    private StringOps() {
    }

    /**
     * Uses Character.isWhitespace, so empty text is blank and a no-break space counts as text.
     */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        // Whitespace is removed from both ends, so "  ab " gives "ab"; all-whitespace text ends
        // with start equal to end and gives an empty sequence.
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /** Splits at each delimiter, the first listed winning where several match at one place. */
    public static List<String> split(CharSequence text, String[] delimiters) {
        // Kind 0 returns the earliest match from a start index as a Pair of position and matched
        // length, or null when none is left.
        VpnMethodHandler finder = new VpnMethodHandler(ArraysKt.asList(delimiters), 0);
        List<String> parts = new ArrayList<>();
        int start = 0;
        Pair match;
        while ((match = (Pair) finder.invoke(text, start)) != null) {
            int position = (Integer) match.getFirst();
            parts.add(text.subSequence(start, position).toString());
            // Resumes after the match: "a::b" split on "::" finds 1, adds "a", resumes at 3 and
            // ends with "b".
            start = position + (Integer) match.getSecond();
        }
        // The piece after the last match is always added, so "a::" gives "a" and "", and text
        // without a match gives itself.
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        // A suffix longer than the text gives a negative offset, which regionMatches answers with
        // false; "Photo.JPG" ends with ".jpg" only when ignoreCase is true.
        return text.regionMatches(ignoreCase, text.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
