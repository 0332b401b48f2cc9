package q1;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's MethodCall (not served) under its short name: a is the
 * method name, a(key) an argument.
 */
public final class l_2 {
    public final String a;
    public final Map<String, Object> arguments;

    public l_2(String method, Map<String, Object> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    public Object a(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
