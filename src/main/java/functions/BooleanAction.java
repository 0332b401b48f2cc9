package functions;

/**
 * An action whose answer is a Boolean.
 */
public interface BooleanAction {
    Object invoke();
}
