package engine;

import k2.p_2;

import p1.j_2;

import q1.l_2;

/**
 * Stand-in for the Flutter engine's method channel (not served): the app registers its handler
 * here, and the Dart side's calls arrive through send.
 */
public final class MethodChannel {
    public final String name;
    public p_2 handler;

    public MethodChannel(EngineBinding engine, String name) {
        this.name = name;
        engine.channels.put(name, this);
    }

    public void setMethodCallHandler(p_2 handler) {
        this.handler = handler;
    }

    /** Delivers a call from the Dart side; without a handler it is not implemented. */
    public void send(l_2 call, j_2 result) {
        if (handler == null) {
            result.b();
        } else {
            handler.e(call, result);
        }
    }
}
