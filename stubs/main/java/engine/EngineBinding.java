package engine;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine (not served): the method channels registered on it and its
 * native side, jni, which keeps the display metrics it is given.
 */
public final class EngineBinding {
    public final Jni jni = new Jni();
    public final Map<String, MethodChannel> channels = new HashMap<>();

    /** The engine's native side. */
    public static final class Jni {
        public int displayId = -1;
        public float width;
        public float height;
        public float density;

        public void updateDisplayMetrics(int displayId, float width, float height, float density) {
            this.displayId = displayId;
            this.width = width;
            this.height = height;
            this.density = density;
        }
    }
}
