/*
 * Lets a result source take a CallbackAdapter to deliver its results to.
 */
package functions;

import adapters.CallbackAdapter;

/**
 * A source of results that callbacks register with.
 */
public interface Listener {
    void register(CallbackAdapter adapter);
}
