package q2;

import d2.g_2;

/**
 * Stand-in for kotlinx.coroutines' Job.Key under its short name: h is the key of the job element.
 */
public final class s implements g_2 {
    public static final s h = new s();

    private s() {
    }
}
