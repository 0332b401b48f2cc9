/*
 * Runs one job chosen by kind on its target; only kind 5 does anything, and any other kind makes
 * run a no-op.
 */
package androidx.lifecycle;

import com.example.aman_kids_app.ZoraVpnService;

/**
 * A Runnable whose kind picks the job. Kind 5 is ZoraVpnService's heartbeat: it re-checks the
 * bedtime schedule without forcing a rebuild.
 */
public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public DispatchRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        // For kind 5 the target must be a ZoraVpnService, or the cast throws ClassCastException.
        if (kind == 5) {
            ((ZoraVpnService) target).checkBedtimeTransition(false);
        }
    }
}
