/*
 * Last hop of the result chain: passes each result unchanged, on the caller's thread, to the image
 * picker Callback.
 */
package adapters;

import imagepicker.Callback;

/**
 * Hands a result on to the image picker's callback.
 */
public final class CallbackWrapper {
    public final Callback callback;

    public CallbackWrapper(Callback callback) {
        this.callback = callback;
    }

    public void onResult(Object result) {
        callback.onResult(result);
    }
}
