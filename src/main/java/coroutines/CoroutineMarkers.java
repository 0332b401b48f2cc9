package coroutines;

/**
 * What a suspending block returns when it has suspended.
 */
public final class CoroutineMarkers {
    public static final Object COROUTINE_SUSPENDED = new Object();

    private CoroutineMarkers() {
    }
}
