package common;

/**
 * A value shared between threads, such as a worker's output stream.
 */
public final class ObjectHolder {
    public volatile Object value;
}
