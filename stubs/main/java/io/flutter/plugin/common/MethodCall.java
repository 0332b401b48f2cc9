package io.flutter.plugin.common;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's MethodCall (not served): method is the method name,
 * argument(key) an argument.
 */
public final class MethodCall {
    public final String method;
    /**
     * Flutter's MethodCall takes arguments as an Object; this stub takes only a Map.
     */
    public final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
