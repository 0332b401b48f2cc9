/*
 * Creates two notification channels, a quiet one for the running service and a high-importance one
 * for the alert, plus notification builders tied to them by id. The channel setters must run
 * before the channel is registered with NotificationManager, since the system ignores later
 * changes to importance, lights and vibration. Notifications built here only show once their
 * channel is registered.
 */
package io.flutter.plugin.editing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * The app's API 26 helpers: the notification channels of ZoraVpnService and of its security
 * alert, builders on them, and the foreground start.
 */
public final class Api26Helpers {

    /**
     * A channel is found only by id, so changing an id creates a new channel and leaves the old
     * one on the device.
     */
    public static final String SERVICE_CHANNEL_ID = "zora_vpn_service";
    public static final String ALERT_CHANNEL_ID = "zora_vpn_security_alert";

    private Api26Helpers() {
    }

    /** Called before each channel is created; the channels need nothing set up first. */
    public static void prepareChannel() {
    }

    public static NotificationChannel createServiceChannel() {
        // Low importance: shown in the shade without sound or a heads-up popup.
        return new NotificationChannel(SERVICE_CHANNEL_ID, "Halvo Protection", NotificationManager.IMPORTANCE_LOW);
    }

    public static void describeServiceChannel(NotificationChannel channel) {
        channel.setDescription("Shows while DNS protection is running");
    }

    public static void hideServiceChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static NotificationChannel createAlertChannel() {
        // High importance lets the alert make a sound and appear as a heads-up popup.
        return new NotificationChannel(ALERT_CHANNEL_ID, "Halvo Security Alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void describeAlertChannel(NotificationChannel channel) {
        channel.setDescription("Warns when the protection is switched off");
    }

    public static void enableAlertLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void enableAlertVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void showAlertOnLockscreen(NotificationChannel channel) {
        // Public visibility shows the full alert on a locked screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static Notification.Builder serviceNotificationBuilder(Context context) {
        return new Notification.Builder(context, SERVICE_CHANNEL_ID);
    }

    public static Notification.Builder alertNotificationBuilder(Context context) {
        return new Notification.Builder(context, ALERT_CHANNEL_ID);
    }

    /**
     * The started service must call startForeground soon after, or the system stops the app.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
