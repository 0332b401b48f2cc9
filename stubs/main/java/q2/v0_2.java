package q2;

import d2.f_2;
import d2.g_2;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Stand-in for kotlinx.coroutines' JobSupport under its short name: a job element whose parent
 * handle h reads.
 */
public class v0_2 implements f_2 {
    public static final AtomicReferenceFieldUpdater<v0_2, Object> h =
            AtomicReferenceFieldUpdater.newUpdater(v0_2.class, Object.class, "parentHandle");

    public volatile Object parentHandle;

    /** A job under the given parent; null makes a root job. */
    public v0_2(v0_2 parent) {
        if (parent != null) {
            this.parentHandle = (j_2) () -> parent;
        }
    }

    @Override
    public final g_2 getKey() {
        return s.h;
    }
}
