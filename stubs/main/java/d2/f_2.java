package d2;

/**
 * Stand-in for Kotlin's CoroutineContext.Element under its short name. An element is a context
 * holding only itself.
 */
public interface f_2 extends i_2 {
    g_2 getKey();

    @Override
    default f_2 e(g_2 key) {
        return getKey() == key ? this : null;
    }
}
