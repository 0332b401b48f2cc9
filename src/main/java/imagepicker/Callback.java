/*
 * Receives the picker's result as an untyped Object, passed on by CallbackWrapper.
 */
package imagepicker;

/**
 * Receives the image picker's result.
 */
public interface Callback {
    void onResult(Object result);
}
