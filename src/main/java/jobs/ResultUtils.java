package jobs;

/**
 * Job result markers.
 */
public final class ResultUtils {
    /** A job's answer while it has no result yet. */
    public static final Object NO_RESULT = new Object();

    private ResultUtils() {
    }

    /** The value a job's final state holds. */
    public static Object unwrapValue(Object state) {
        return state;
    }
}
