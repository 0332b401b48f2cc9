package intrinsics;

import functions.TwoArgHandler;

/**
 * Checks that a value is a function of the given arity before it is called as one.
 */
public final class ArityCheck {
    private ArityCheck() {
    }

    public static void check(int arity, Object function) {
        if (function != null && !(arity == 2 && function instanceof TwoArgHandler)) {
            throw new ClassCastException(function.getClass().getName() + " cannot be cast to a function of arity " + arity);
        }
    }
}
