package scopes;

/**
 * A scope's job: it completes with the result its block hands it.
 */
public class ScopedJob {
    public Object state;

    /** Completes the job with the block's result and answers its final state. */
    public Object onChildResult(Object result) {
        state = result;
        return result;
    }
}
