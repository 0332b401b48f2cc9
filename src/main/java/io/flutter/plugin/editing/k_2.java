package io.flutter.plugin.editing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * The app's API 26 helpers: the notification channels of ZoraVpnService (c) and of its security
 * alert (v), builders on them, and the foreground start.
 */
public final class k_2 {

    public static final String SERVICE_CHANNEL_ID = "zora_vpn_service";
    public static final String ALERT_CHANNEL_ID = "zora_vpn_security_alert";

    private k_2() {
    }

    /** Called before each channel is created; the channels need nothing set up first. */
    public static void w() {
    }

    public static NotificationChannel c() {
        return new NotificationChannel(SERVICE_CHANNEL_ID, "Halvo Protection", NotificationManager.IMPORTANCE_LOW);
    }

    public static void A(NotificationChannel channel) {
        channel.setDescription("Shows while DNS protection is running");
    }

    public static void B(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static NotificationChannel v() {
        return new NotificationChannel(ALERT_CHANNEL_ID, "Halvo Security Alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void C(NotificationChannel channel) {
        channel.setDescription("Warns when the protection is switched off");
    }

    public static void l(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void x(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void z(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static Notification.Builder b(Context context) {
        return new Notification.Builder(context, SERVICE_CHANNEL_ID);
    }

    public static Notification.Builder u(Context context) {
        return new Notification.Builder(context, ALERT_CHANNEL_ID);
    }

    public static void n(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
