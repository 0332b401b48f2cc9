/*
 * Sets whether the decor fits system windows; with false the content draws behind the bars and
 * must apply insets itself. applyApi35 does the same as applyApi30.
 */
package view;

import android.view.Window;

/**
 * The API 30+ form of what TypefaceCompatBase.setLightStatusBars does below 30: whether the decor
 * fits the system windows.
 */
public final class StatusBarHelper {
    private StatusBarHelper() {
    }

    public static void applyApi30(Window window, boolean fitsSystemWindows) {
        window.setDecorFitsSystemWindows(fitsSystemWindows);
    }

    public static void applyApi35(Window window, boolean fitsSystemWindows) {
        applyApi30(window, fitsSystemWindows);
    }
}
