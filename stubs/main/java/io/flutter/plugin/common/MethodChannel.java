package io.flutter.plugin.common;

import engine.EngineBinding;

/**
 * Stand-in for the Flutter engine's method channel (not served): the app registers its handler
 * here, and the Dart side's calls arrive through send.
 */
public final class MethodChannel {
    public final String name;
    public MethodCallHandler handler;

    public MethodChannel(EngineBinding engine, String name) {
        this.name = name;
        engine.channels.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** Delivers a call from the Dart side; without a handler it is not implemented. */
    public void send(MethodCall call, Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Handles the calls that arrive on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call: success(value), or notImplemented(). */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
