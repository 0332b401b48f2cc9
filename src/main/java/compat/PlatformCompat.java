/*
 * Wraps platform calls that exist only on newer API levels; each must be reached only on its
 * stated level or later.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

/**
 * Calls that exist only on newer API levels.
 */
public final class PlatformCompat {
    private PlatformCompat() {
    }

    /** API 34: the foreground start names the manifest's foreground-service type. */
    public static void startForegroundTyped(Service service, Notification notification) {
        // Notification id 2002 is the one to reuse when updating or cancelling this foreground
        // notification.
        service.startForeground(2002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    /** API 29: the tunnel is not metered, so apps treat the network as the one beneath it. */
    public static void applyApi29Settings(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
