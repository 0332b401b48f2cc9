package app.channel;

/**
 * Text search helpers for VpnMethodHandler kind 0.
 */
public final class k_2 {
    private k_2() {
    }

    /** The index of s in text from start, or -1. The last argument is not used. */
    public static int Z(CharSequence text, String s, int start, boolean ignoreCase, int unused) {
        for (int index = Math.max(start, 0); index + s.length() <= text.length(); index++) {
            if (b0(s, text, index, s.length(), ignoreCase)) {
                return index;
            }
        }
        return -1;
    }

    /** Whether the first length chars of a match b from bOffset. */
    public static boolean b0(CharSequence a, CharSequence b, int bOffset, int length, boolean ignoreCase) {
        if (bOffset < 0 || length < 0 || length > a.length() || bOffset + length > b.length()) {
            return false;
        }
        return a.toString().regionMatches(ignoreCase, 0, b.subSequence(bOffset, bOffset + length).toString(), 0, length);
    }
}
