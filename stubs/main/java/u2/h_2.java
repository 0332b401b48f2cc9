package u2;

import d2.i_2;

/**
 * Stand-in for kotlinx.coroutines' SafeCollector under its short name: k is the context collect
 * runs in.
 */
public class h_2 {
    public final i_2 k;

    public h_2(i_2 collectContext) {
        this.k = collectContext;
    }
}
