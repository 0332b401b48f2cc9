package d2;

/**
 * Stand-in for kotlinx/Kotlin's CoroutineContext under a short name: e(key) is the element for
 * that key, or null.
 */
public interface i_2 {
    f_2 e(g_2 key);
}
