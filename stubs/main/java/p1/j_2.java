package p1;

/**
 * Stand-in for the Flutter engine's MethodChannel.Result (not served) under its short name:
 * d(value) answers success, b() not implemented.
 */
public interface j_2 {
    void d(Object result);

    void b();
}
