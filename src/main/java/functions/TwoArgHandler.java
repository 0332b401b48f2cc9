package functions;

/**
 * A function of two arguments.
 */
public interface TwoArgHandler {
    Object invoke(Object first, Object second);
}
