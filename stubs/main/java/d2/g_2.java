package d2;

/**
 * Stand-in for Kotlin's CoroutineContext.Key under its short name.
 */
public interface g_2 {
}
