/*
 * Stateless singleton that reads the window's current system-bar insets into a
 * WindowInsetsSnapshot.
 */
package insets;

import android.app.Activity;
import android.graphics.Insets;
import android.view.WindowInsets;

import view.WindowInsetsSnapshot;

/**
 * Reads the system-bar insets of an activity's window (API 30+).
 */
public final class InsetsReader {
    public static final InsetsReader INSTANCE = new InsetsReader();

    private InsetsReader() {
    }

    public WindowInsetsSnapshot read(Activity activity) {
        // getCurrentWindowMetrics exists only from API 30; systemBars combines status, navigation
        // and caption bars, in pixels.
        Insets bars = activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets()
                .getInsets(WindowInsets.Type.systemBars());
        return new WindowInsetsSnapshot(bars.left, bars.top, bars.right, bars.bottom);
    }
}
