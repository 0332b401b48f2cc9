/*
 * Forwards each result unchanged, on the caller's thread, to its CallbackWrapper, which passes it
 * on to the picker callback.
 */
package adapters;

/**
 * What a listener delivers to: hands each result on to its wrapper.
 */
public final class CallbackAdapter {
    public final CallbackWrapper wrapper;

    public CallbackAdapter(CallbackWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void onResult(Object result) {
        wrapper.onResult(result);
    }
}
