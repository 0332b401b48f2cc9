/*
 * Runs an Android VPN service that pulls DNS traffic into a TUN interface in one of two modes. In
 * filtering mode only chosen DNS server addresses and all IPv6 are routed into the tunnel. In
 * bedtime cutoff mode everything is routed in, IPv4 DNS queries are answered with REFUSED and the
 * rest is dropped. onStartCommand picks the mode through isBedtimeCutoffActive, establishes the
 * interface and starts a worker whose run() loop hands port-53 UDP queries to a 16-thread pool.
 * checkBedtimeTransition calls reconfigureTunnel, which establishes a new interface before closing
 * the old one; each worker quits once vpnInterface stops matching its own descriptor.
 */
package com.example.aman_kids_app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.lifecycle.DispatchRunnable;

import io.flutter.plugin.editing.Api26Helpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.support.TypefaceCompatBase;

import compat.PlatformCompat;

import bridge.DnsQueryTask;
import app.bridge.UnderlyingNetworkCallback;

/**
 * Implements Runnable so the service itself is the body of every worker thread; run() captures
 * whichever descriptor vpnInterface holds when that thread begins.
 */
public final class ZoraVpnService
extends VpnService
implements Runnable {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so an older instance's teardown never clears a newer one.
     */
    public static volatile ZoraVpnService
    instance = null;

    /**
     * Static, so it is shared by every instance; the worker loop, checkBedtimeTransition and
     * reconfigureTunnel all stop or return early once it is false, and stopTunnel clears it before
     * any other teardown step.
     */
    public static volatile
    boolean
    tunnelRunning = false;

    /**
     * The thread currently running run(); it is replaced on every reconfigure, so an older worker
     * may still be finishing while this field already points at its successor.
     */
    public Thread
    workerThread = null;

    /**
     * The established TUN descriptor. Its identity is the signal each worker checks: run() keeps
     * looping only while this field still holds the descriptor that worker started with.
     */
    public ParcelFileDescriptor
    vpnInterface = null;

    /**
     * Created with 16 threads when the tunnel is first established and kept across reconfigures;
     * once stopTunnel shuts it down and nulls it, the worker stops dispatching queries.
     */
    public ExecutorService
    packetExecutor = null;

    public android.net.ConnectivityManager
    connectivityManager = null;

    /**
     * Kept together with connectivityManager so stopTunnel can unregister exactly the callback
     * that was registered; both are nulled afterwards.
     */
    public UnderlyingNetworkCallback
    networkCallback = null;

    /**
     * Set from the start intent or the saved preference, resolved with
     * TypefaceCompatBase.resolveServerAddress each time a filtering tunnel is built, and written
     * into the restart intent in onTaskRemoved.
     */
    public String
    dnsServer = "dns.halvo.example";

    /**
     * Like dnsServer, taken from the start intent or preferences and carried into the restart
     * intent; dotPort follows the same path.
     */
    public String
    dotServer = "dns.halvo.example";

    public int
    dotPort = 853;

    /**
     * Volatile because the worker thread reads it for every packet while onStartCommand and
     * reconfigureTunnel write it from other threads; true means packets are handled in cutoff
     * mode.
     */
    public volatile boolean
    cutoffActive = false;

    /**
     * Single-thread scheduler that runs the DispatchRunnable heartbeat; stopHeartbeat shuts down
     * the previous scheduler before a new one is made, so two never run at once.
     */
    public java.util.concurrent.ScheduledExecutorService
    heartbeatScheduler = null;

    @Override
    public
    void
    onCreate() {
        // On API 26+ the service notification channel is created here, before onStartCommand can
        // post the foreground notification from buildNotification on it.
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26Helpers.prepareChannel();
            android.app.NotificationChannel
            channel = Api26Helpers.createServiceChannel();
            Api26Helpers.describeServiceChannel(channel);
            Api26Helpers.hideServiceChannelBadge(channel);

            Object
            systemService = getSystemService(Context.NOTIFICATION_SERVICE);

            android.app.NotificationManager
            nm;

            // The instanceof check leaves nm null when getSystemService returns null or another
            // type, so channel creation is skipped instead of throwing.
            if (systemService instanceof android.app.NotificationManager) {
                nm = (android.app.NotificationManager)systemService;
            }
            else {
                nm = null;
            }

            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Dispatches on the intent action. STOP tears down, UPDATE_BEDTIME stores a new schedule and
     * CHECK_BEDTIME_SCHEDULE re-evaluates the mode. Any other action runs the start path below,
     * including the START action from onTaskRemoved and a null intent after a sticky restart.
     * Every path except STOP returns START_STICKY.
     */
    @Override
    public
    int
    onStartCommand(
            android.content.Intent
            intent,
            int flags,
            int startId
    ) {
        String
        action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        // Intrinsics.areEqual handles null, so a null intent (action null) fails every comparison
        // and falls through to the start path.
        boolean
        isStop = Intrinsics.areEqual(action, "com.zora.vpn.STOP");

        // stopTunnel releases the interface, threads and foreground state before stopSelf;
        // START_NOT_STICKY keeps the system from recreating the service after this explicit stop.
        if (isStop) {
            stopTunnel();
            stopSelf();
            return START_NOT_STICKY;
        }

        boolean
        isUpdateBedtime = Intrinsics.areEqual(action, "com.zora.vpn.UPDATE_BEDTIME");

        if (isUpdateBedtime) {
            boolean
            bedtimeEnabled = false;
            boolean
            bedtimePermanent = false;
            long
            bedtimeExpiryMs = 0L;
            if (intent != null) {
                bedtimeEnabled = intent.getBooleanExtra(
                        "EXTRA_BEDTIME_ENABLED",
                        false
                );
                bedtimePermanent = intent.getBooleanExtra(
                        "EXTRA_BEDTIME_PERMANENT",
                        false
                );
                bedtimeExpiryMs = intent.getLongExtra(
                        "EXTRA_BEDTIME_EXPIRY_MS",
                        0L
                );
            }
            android.util.Log.i(
                "ZoraVpnService",
                "onStartCommand: ACTION_UPDATE_BEDTIME received " +
                "(enabled=" + bedtimeEnabled +
                ", isPerm=" + bedtimePermanent +
                ", expiry=" + bedtimeExpiryMs + ")"
            );
            // The current wall clock, elapsed realtime and trusted time become fresh baselines,
            // and the tamper lock is cleared, so isBedtimeCutoffActive measures later clock
            // movement from this moment. The boot count falls back to 0 when the setting is
            // absent. trusted_time_base, trusted_elapsed_base and trusted_boot_count are not read
            // anywhere in this class.
            SharedPreferences
            securePrefs = TypefaceCompatBase.getSecurePreferences(
                this
            );
            long
            systemTime = System.currentTimeMillis();
            long
            elapsedTime = SystemClock.elapsedRealtime();
            long
            trustedTime =
            TypefaceCompatBase.currentTrustedTimeMillis(this);
            securePrefs.edit()
            .putBoolean("is_bedtime_enabled", bedtimeEnabled)
            .putBoolean("is_bedtime_permanent", bedtimePermanent)
            .putLong("bedtime_expiry_timestamp_ms", bedtimeExpiryMs)
            .putLong("last_known_system_time", systemTime)
            .putLong("last_elapsed_realtime", elapsedTime)
            .putLong("trusted_time_base", trustedTime)
            .putLong("trusted_elapsed_base", elapsedTime)
            .putInt("trusted_boot_count", Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, 0))
            .putBoolean("clock_tamper_locked", false)
            .apply();
            // The next alarm is scheduled first. checkBedtimeTransition(true) then rebuilds the
            // tunnel in the mode the new schedule gives, but it returns without doing anything
            // when no tunnel is running.
            TypefaceCompatBase.scheduleNextBedtimeAlarm(this);
            checkBedtimeTransition(true);
            return START_STICKY;
        }

        boolean
        isCheckBedtime = Intrinsics.areEqual(
                action,
                "com.zora.vpn.CHECK_BEDTIME_SCHEDULE"
        );

        // Same forced re-evaluation as a schedule update, without touching stored settings.
        if (isCheckBedtime) {
            android.util.Log.i(
                "ZoraVpnService",
                "onStartCommand: ACTION_CHECK_BEDTIME_SCHEDULE " +
                "triggered from AlarmManager watchdog"
            );
            checkBedtimeTransition(true);
            return START_STICKY;
        }

        // A non-empty server name from the intent wins and is saved for later starts. Otherwise
        // the saved name is used, and the built-in default covers both a missing preference and a
        // stored null.
        SharedPreferences
        securePrefs = TypefaceCompatBase.getSecurePreferences(this);

        String
        dnsFromIntent = null;
        if (intent != null) {
            dnsFromIntent = intent.getStringExtra("EXTRA_DNS_SERVER");
        }

        if (dnsFromIntent != null && dnsFromIntent.length() != 0) {
            this.dnsServer = dnsFromIntent;
            securePrefs.edit()
                    .putString("saved_dns_server", dnsFromIntent)
                    .apply();
        }
        else {
            String
            saved = securePrefs.getString(
                    "saved_dns_server",
                    "dns.halvo.example"
            );
            String
            finalSaved = saved;
            if (saved == null) {
                finalSaved = "dns.halvo.example";
            }
            this.dnsServer = finalSaved;
        }

        String
        dotFromIntent = null;
        if (intent != null) {
            dotFromIntent = intent.getStringExtra("EXTRA_DOT_SERVER");
        }

        if (dotFromIntent != null && dotFromIntent.length() != 0) {
            this.dotServer = dotFromIntent;
            securePrefs.edit()
                    .putString("saved_dot_server", dotFromIntent)
                    .apply();
        }
        else {
            String
            savedDot = securePrefs.getString(
                    "saved_dot_server",
                    "dns.halvo.example"
            );
            String
            finalSavedDot = savedDot;
            if (savedDot == null) {
                finalSavedDot = "dns.halvo.example";
            }
            this.dotServer = finalSavedDot;
        }

        // The extra defaults to 853, which is positive. So when the extra is absent, or the intent
        // is null, 853 is written to saved_dot_port; the saved value is read back only when the
        // intent explicitly carries zero or a negative port.
        int
        portFromIntent = 853;
        if (intent != null) {
            portFromIntent = intent.getIntExtra("EXTRA_DOT_PORT", 853);
        }

        if (portFromIntent > 0) {
            this.dotPort = portFromIntent;
            securePrefs.edit()
                    .putInt("saved_dot_port", portFromIntent)
                    .apply();
        }
        else {
            this.dotPort = securePrefs.getInt(
                    "saved_dot_port",
                    853
            );
        }

        // The notification uses id 2002, the same id updateNotification reuses, so later mode
        // changes replace it. On API 34+ the typed start goes through PlatformCompat; if that
        // throws, the plain call is tried, and a second failure is only logged and the start
        // continues.
        android.app.Notification
        notification = buildNotification();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PlatformCompat.startForegroundTyped(
                        this,
                        notification
                );
            }
            else {
                startForeground(2002, notification);
            }
        } catch (Exception typedError) {
            android.util.Log.w(
                    "ZoraVpnService",
                    "Typed startForeground failed: " + typedError.getMessage() +
                    ", falling back to default startForeground"
            );
            try {
                startForeground(2002, notification);
            } catch (Exception plainError) {
                android.util.Log.e(
                        "ZoraVpnService",
                        "Fatal startForeground error: " + plainError.getMessage()
                );
            }
        }

        // A start intent while the tunnel is up does nothing more. If the static flag is set but
        // no descriptor exists, stopTunnel clears the half-running state before a fresh interface
        // is built.
        if (tunnelRunning && vpnInterface != null) {
            android.util.Log.d(
                    "ZoraVpnService",
                    "Halvo VPN Tunnel is already running."
            );
        }
        else {
            if (tunnelRunning) {
                stopTunnel();
            }

            try {
                // Computing the mode can also write preferences (clock baselines, tamper lock,
                // expiry). cutoffActive must be set before the worker starts because the loop
                // reads it for every packet.
                boolean
                cutoff = isBedtimeCutoffActive();
                cutoffActive = cutoff;

                String
                resolvedDnsIp = TypefaceCompatBase.resolveServerAddress(
                        this.dnsServer
                );

                android.util.Log.i(
                        "ZoraVpnService",
                        "Establishing Halvo VPN tunnel." +
                        " Mode: " +
                        (cutoff ? "NIGHT MODE KILL-SWITCH" : "DAYTIME DNS PROTECTION") +
                        " (DNS IP: " + resolvedDnsIp + ")"
                );

                Builder builder = new Builder()
                        .setMtu(1500)
                        .setBlocking(true);

                // Cutoff mode routes every IPv4 and IPv6 destination into the tunnel and points
                // DNS at the tunnel's own addresses. The worker therefore sees all traffic: DNS
                // queries get REFUSED replies, and every other packet is read and never written
                // anywhere.
                if (cutoff) {
                    builder.setSession("Halvo Night Mode Cutoff");
                    builder.addAddress("10.0.0.2", 24);
                    builder.addRoute("0.0.0.0", 0);
                    builder.addDnsServer("10.0.0.2");
                    builder.addAddress("fd00::2", 128);
                    builder.addRoute("::", 0);
                    builder.addDnsServer("fd00::2");
                } else {
                    // Filtering mode routes only single hosts: the resolved DNS server, the tunnel
                    // address and each fallback address as /32, plus the whole IPv6 space. Other
                    // IPv4 traffic stays off the tunnel, and IPv6 packets that enter are skipped
                    // by the worker.
                    builder.setSession("Halvo DNS Protection");

                    builder.addAddress("10.0.0.2", 24);
                    builder.addDnsServer(resolvedDnsIp);
                    builder.addDnsServer("10.0.0.2");

                    builder.addRoute(resolvedDnsIp, 32);
                    builder.addRoute("10.0.0.2", 32);

                    builder.addAddress("fd00::2", 128);
                    builder.addRoute("::", 0);
                    builder.addDnsServer("fd00::2");

                    // A route the builder rejects throws. Each fallback is wrapped on its own, so
                    // one failure drops only that address instead of aborting the whole tunnel.
                    String[] fallbacks = new String[]{
                            "8.8.8.8", "8.8.4.4",
                            "1.1.1.1", "1.0.0.1",
                            "9.9.9.9", "149.112.112.112",
                            "208.67.222.222", "208.67.220.220"
                    };
                    for (String fallbackIp : ArraysKt.asList(fallbacks)) {
                        try {
                            builder.addRoute(fallbackIp, 32);
                        } catch (Exception e) {
                            android.util.Log.w(
                                    "ZoraVpnService",
                                    "Optional DNS route " + fallbackIp + " failed: " + e.getMessage()
                            );
                        }
                    }
                }

                try {
                    // Excluding the app's own package keeps its own sockets outside the VPN; a
                    // failure here is logged and the tunnel is still established.
                    builder.addDisallowedApplication(getPackageName());
                } catch (Exception e) {
                    android.util.Log.w(
                            "ZoraVpnService",
                            "Could not exclude package " +
                            getPackageName() + " from VPN: " + e.getMessage()
                    );
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    PlatformCompat.applyApi29Settings(builder);
                }

                // establish() returns null when the app is not prepared for VPN use, which leads
                // to the stopSelf branch below.
                ParcelFileDescriptor
                pfd = builder.establish();
                vpnInterface = pfd;

                // Order matters: tunnelRunning is set before the worker starts because run() exits
                // immediately when it is false, and the pool exists before the first packet can be
                // dispatched.
                if (pfd != null) {
                    tunnelRunning = true;
                    packetExecutor = Executors.newFixedThreadPool(16);
                    Thread
                    thread = new Thread(
                            this,
                            "HalvoVpnWorkerThread"
                    );
                    thread.start();
                    workerThread = thread;
                    registerNetworkCallback();
                    // Any earlier heartbeat is shut down before the new scheduler is created. The
                    // DispatchRunnable first runs after 10 seconds and then 10 seconds after each
                    // run ends, since this is a fixed delay rather than a fixed rate.
                    stopHeartbeat();
                    ScheduledExecutorService
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                    heartbeatScheduler = scheduler;
                    if (scheduler != null) {
                        scheduler.scheduleWithFixedDelay(
                                new DispatchRunnable(this, 5),
                                10L,
                                10L,
                                TimeUnit.SECONDS
                        );
                    }
                    TypefaceCompatBase.scheduleNextBedtimeAlarm(this);
                    android.util.Log.i(
                            "ZoraVpnService",
                            "Halvo VPN established successfully." +
                            " Cutoff Active: " + cutoffActive
                    );
                } else {
                    android.util.Log.e(
                            "ZoraVpnService",
                            "Failed to establish VPN interface (null returned by builder.establish())"
                    );
                    // On failure the service stops itself, yet START_STICKY is still returned at
                    // the end of the method.
                    stopSelf();
                }
            } catch (Exception e) {
                android.util.Log.e(
                        "ZoraVpnService",
                        "Error starting Halvo VPN tunnel: " + e.getMessage(),
                        e
                );
                stopSelf();
            }
        }
        return START_STICKY;
    }

    /**
     * When the app's task is swiped away, a one-shot exact alarm is set for elapsed realtime plus
     * 1000 ms, allowed to fire while idle. It delivers a START intent carrying the current server
     * settings. onStartCommand treats that as the start path, which only logs if the tunnel is
     * still running.
     */
    @Override
    public
    void
    onTaskRemoved(
            android.content.Intent
            rootIntent
    ) {
        android.util.Log.i(
                "ZoraVpnService",
                "onTaskRemoved: Flutter app task swiped away." +
                " Keeping Halvo VPN alive and scheduling restart fallback."
        );
        try {
            android.content.Intent
            restartIntent = new Intent(
                    getApplicationContext(),
                    ZoraVpnService.class
            );
            restartIntent.setAction("com.zora.vpn.START");
            restartIntent.putExtra(
                    "EXTRA_DNS_SERVER",
                    this.dnsServer
            );
            restartIntent.putExtra(
                    "EXTRA_DOT_SERVER",
                    this.dotServer
            );
            restartIntent.putExtra(
                    "EXTRA_DOT_PORT",
                    this.dotPort
            );
            // FLAG_ONE_SHOT lets this PendingIntent fire once; FLAG_IMMUTABLE keeps the extras
            // fixed once it is created.
            int pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent
            pendingIntent = PendingIntent.getService(
                    getApplicationContext(),
                    2003,
                    restartIntent,
                    pendingIntentFlags
            );
            Object
            systemService = getSystemService(Context.ALARM_SERVICE);
            AlarmManager
            alarmManager;
            if (systemService instanceof AlarmManager) {
                alarmManager = (AlarmManager)systemService;
            } else {
                alarmManager = null;
            }
            int delayMs = 1000;
            int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
            long triggerAtElapsedRealtime
            = SystemClock.elapsedRealtime() + delayMs;
            if (alarmManager != null) {
                alarmManager.setExactAndAllowWhileIdle(
                        alarmType,
                        triggerAtElapsedRealtime,
                        pendingIntent
                );
            }
        } catch (Exception e) {
            android.util.Log.e(
                    "ZoraVpnService",
                    "Failed to schedule AlarmManager watchdog in onTaskRemoved: " + e.getMessage()
            );
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the VPN permission is taken away. The tunnel is torn down, the revocation is
     * recorded in two preference files and an alert is posted. Persisting and alerting each have
     * their own try, so a failure in one does not stop the other.
     */
    @Override
    public
    void
    onRevoke() {
        android.util.Log.w(
                "ZoraVpnService",
                "Halvo VPN permission revoked by user, another VPN app, or system settings!"
        );
        stopTunnel();
        try {
            SharedPreferences
            prefs = getSharedPreferences(
                    "zora_vpn_state",
                    Context.MODE_PRIVATE
            );
            // is_running, is_revoked and the revocation time go to zora_vpn_state; this class
            // never reads that file back.
            prefs.edit()
                    .putBoolean("is_running", false)
                    .putBoolean("is_revoked", true)
                    .putLong("revoked_timestamp", System.currentTimeMillis())
                    .apply();

            SharedPreferences
            flutterPrefs = getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE
            );
            // The key carries the "flutter." prefix that the Flutter shared_preferences plugin
            // uses for its keys in FlutterSharedPreferences.
            flutterPrefs.edit()
                    .putBoolean("flutter.vpn_revoked", true)
                    .apply();
        } catch (Exception e) {
            android.util.Log.e(
                    "ZoraVpnService",
                    "Failed to persist revoke state: " + e.getMessage()
            );
        }
        try {
            showRevokedAlert();
        } catch (Exception e) {
            android.util.Log.e(
                    "ZoraVpnService",
                    "Failed to send revoke security alert: " + e.getMessage()
            );
        }
        super.onRevoke();
    }

    @Override
    public
    void
    onDestroy() {
        // stopTunnel runs on every destroy, including one started by the system, so the
        // descriptor, threads and callback are released either way.
        if (Intrinsics.areEqual(instance, this)) {
            instance = null;
        }
        stopTunnel();
        super.onDestroy();
    }

    /**
     * Re-posts the notification under id 2002 so its title and text follow the current mode;
     * reconfigureTunnel calls it after each rebuild. Failures are logged at debug level only.
     */
    public
    void
    updateNotification() {
        try {
            Object
            systemService = getSystemService(Context.NOTIFICATION_SERVICE);
            android.app.NotificationManager
            nm;
            if (systemService instanceof android.app.NotificationManager) {
                nm = (android.app.NotificationManager)systemService;
            } else {
                nm = null;
            }
            if (nm != null) {
                nm.notify(
                        2002,
                        buildNotification()
                );
            }
        } catch (Exception e) {
            android.util.Log.d(
                    "ZoraVpnService",
                    "Failed to update notification: " + e.getMessage()
            );
        }
    }

    /**
     * Registers an UnderlyingNetworkCallback for networks with the INTERNET capability. If the
     * connectivity service is unavailable, the callback is still stored but never registered, and
     * stopTunnel then skips unregistering because connectivityManager is null.
     */
    public
    void
    registerNetworkCallback() {
        try {
            Object
            systemService = getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager
            cm;
            if (systemService instanceof ConnectivityManager) {
                cm = (ConnectivityManager)systemService;
            } else {
                cm = null;
            }
            this.connectivityManager = cm;
            UnderlyingNetworkCallback
            callback = new UnderlyingNetworkCallback(this);
            this.networkCallback = callback;
            NetworkRequest
            request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            ConnectivityManager
            connectivityMgr = this.connectivityManager;
            if (connectivityMgr != null) {
                connectivityMgr.registerNetworkCallback(
                        request,
                        this.networkCallback
                );
            }
            android.util.Log.d(
                    "ZoraVpnService",
                    "NetworkCallback registered successfully for seamless Wi-Fi / 4G roaming."
            );
        } catch (Exception e) {
            android.util.Log.w(
                    "ZoraVpnService",
                    "Could not register NetworkCallback: " + e.getMessage()
            );
        }
    }

    /**
     * With no scheduler present this only nulls the field. shutdownNow interrupts a running
     * heartbeat and drops any pending run.
     */
    public
    void
    stopHeartbeat() {
        try {
            ScheduledExecutorService scheduler = this.heartbeatScheduler;
            if (scheduler != null) {
                scheduler.shutdownNow();
            }
            this.heartbeatScheduler = null;
        } catch (Exception e) {
            android.util.Log.w(
                    "ZoraVpnService",
                    "Error stopping heartbeatScheduler: " + e.getMessage()
            );
        }
    }

    /**
     * Synchronized on the service's monitor, like reconfigureTunnel, so a schedule check and a
     * rebuild cannot interleave. Nothing happens when no tunnel exists; otherwise the tunnel is
     * rebuilt when forced or when the computed mode differs from cutoffActive, and the next alarm
     * is rescheduled.
     */
    public
    synchronized
    void
    checkBedtimeTransition(
            boolean forceCheck
    ) {
        if (!tunnelRunning) {
            return;
        }
        if (vpnInterface == null) {
            return;
        }

        boolean
        targetCutoff = isBedtimeCutoffActive();

        // Example: with cutoffActive false and isBedtimeCutoffActive now true, the mismatch
        // triggers a rebuild into cutoff mode. With force true the tunnel is rebuilt even when the
        // mode is unchanged.
        if (forceCheck || targetCutoff != this.cutoffActive) {
            android.util.Log.i(
                    "ZoraVpnService",
                    "Bedtime schedule transition detected: " +
                    "currentCutoff=" + this.cutoffActive +
                    ", targetCutoff=" + targetCutoff +
                    " (force=" + forceCheck + "). Reconfiguring..."
            );
            reconfigureTunnel(targetCutoff);
        }
        TypefaceCompatBase.scheduleNextBedtimeAlarm(this);
    }

    /**
     * Decides the mode from stored preferences and clocks, and writes preferences as a side
     * effect: it releases or sets the tamper lock, advances the clock baselines and disables an
     * expired schedule. It returns false when bedtime is disabled or expired; otherwise true if
     * TypefaceCompatBase.isBedtimeNow says so or the tamper lock is set.
     */
    public
    boolean
    isBedtimeCutoffActive() {
        SharedPreferences
        securePrefs = TypefaceCompatBase.getSecurePreferences(this);

        boolean
        bedtimeEnabled =
        securePrefs.getBoolean(
            "is_bedtime_enabled",
            false
        );

        if (!bedtimeEnabled) {
            return false;
        }

        long
        systemTime = System.currentTimeMillis();
        long
        elapsedTime = SystemClock.elapsedRealtime();

        long
        trustedTime =
        TypefaceCompatBase.currentTrustedTimeMillis(this);
        long lastKnownSystemTime = securePrefs.getLong(
                "last_known_system_time",
                0L
        );
        long lastElapsedRealtime = securePrefs.getLong(
                "last_elapsed_realtime",
                0L
        );
        boolean tamperLocked = securePrefs.getBoolean(
                "clock_tamper_locked",
                false
        );

        // The wall clock counts as correct when it is within 2 minutes (120000 ms) of
        // TypefaceCompatBase.currentTrustedTimeMillis. For example, a 90000 ms difference passes
        // and a 150000 ms difference does not.
        int
        toleranceMs = 120000;

        boolean
        isClockCorrect =
        Math.abs(systemTime - trustedTime) < toleranceMs;

        // A correct clock releases an existing lock both in preferences and in the local flag used
        // for the rest of this call.
        if (isClockCorrect && tamperLocked) {
            android.util.Log.i(
                    "ZoraVpnService",
                    "Clock restored to trusted real time. " +
                    "Auto-releasing tamper lock in VPN engine."
            );
            securePrefs.edit()
                    .putBoolean("clock_tamper_locked", false)
                    .apply();
            tamperLocked = false;
        }

        // Compare wall-clock movement against monotonic time to detect manual clock changes
        if (lastKnownSystemTime > 0 && lastElapsedRealtime > 0) {
            // Both baselines must be non-zero before comparing; right after a schedule update they
            // hold the values written in onStartCommand.
            long systemDelta = systemTime - lastKnownSystemTime;
            long elapsedDelta = elapsedTime - lastElapsedRealtime;
            // Example: with baselines T and E, 30 s later (elapsedDelta 30000) the wall clock
            // reads T+600000. That gives systemDelta 600000 and drift 570000, which exceeds 60000
            // and counts as a forward jump. A wall clock more than 15000 ms below T counts as a
            // backward jump whatever the drift.
            long
            drift = Math.abs(systemDelta - elapsedDelta);

            int
            backwardThresholdMs = 15000;
            int
            driftThresholdMs = 60000;
            boolean jumpedBackwards = systemTime < lastKnownSystemTime - backwardThresholdMs;

            boolean jumpedForwards = false;
            // A negative elapsedDelta means elapsedRealtime restarted, as after a reboot, so a
            // large drift then is not taken as a forward jump.
            if (drift > driftThresholdMs && elapsedDelta >= 0) {
                jumpedForwards = true;
            }

            // The lock is set only when the clock also disagrees with trusted time; a jump that
            // lands back within the 2-minute tolerance leaves the lock off.
            if (!isClockCorrect) {
                if (jumpedBackwards || jumpedForwards) {
                    if (!tamperLocked) {
                        android.util.Log.w(
                                "ZoraVpnService",
                                "Anti-tamper triggered: systemDelta=" + systemDelta
                                + " ms, elapsedDelta=" + elapsedDelta
                                + " ms, drift=" + drift
                                + " ms! Enforcing cutoff lock."
                        );
                        securePrefs.edit()
                                .putBoolean("clock_tamper_locked", true)
                                .apply();
                        tamperLocked = true;
                    }
                }
            }
        }

        // The baselines move only forward unless the clock is correct. After a backward jump the
        // older, later baseline is kept, so each following call still sees the jump until trusted
        // time agrees again.
        if (systemTime > lastKnownSystemTime || isClockCorrect) {
            securePrefs.edit()
                    .putLong(
                            "last_known_system_time",
                            systemTime
                    )
                    .putLong(
                            "last_elapsed_realtime",
                            elapsedTime
                    )
                    .apply();
        }

        boolean
        isPermanent = securePrefs.getBoolean(
                "is_bedtime_permanent",
                false
        );
        long expiryTimestamp = securePrefs.getLong(
                "bedtime_expiry_timestamp_ms",
                0L
        );

        // A non-permanent schedule with a positive expiry ends once trusted time passes it, and
        // expiry is not applied while the tamper lock is set. Example: expiry 1000 and trusted
        // time 1001 returns false and clears both the enabled and lock flags.
        if (!isPermanent) {
            if (!tamperLocked) {
                if (expiryTimestamp > 0L && trustedTime > expiryTimestamp) {
                    android.util.Log.i(
                            "ZoraVpnService",
                            "Bedtime cutoff schedule has expired according to trusted time. " +
                            "Auto-disabling native state."
                    );
                    securePrefs.edit()
                            .putBoolean("is_bedtime_enabled", false)
                            .putBoolean("clock_tamper_locked", false)
                            .apply();
                    return false;
                }
            }
        }

        // With bedtime enabled and not expired, cutoff applies if the schedule says it is bedtime
        // now or if a tamper lock is active.
        if (TypefaceCompatBase.isBedtimeNow(this)) {
            return true;
        }

        if (tamperLocked) {
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the interface in the requested mode without stopping the service, keeping the
     * packet pool and network callback. The new descriptor is established first; if establish()
     * returns null or building throws, the old interface, worker and cutoffActive stay as they
     * were.
     */
    public
    synchronized
    void
    reconfigureTunnel(
            boolean enableCutoff
    ) {
        if (!tunnelRunning) {
            return;
        }
        try {
            String
            resolvedDnsIp = TypefaceCompatBase.resolveServerAddress(
                    this.dnsServer
            );
            android.util.Log.i(
                    "ZoraVpnService",
                    "=== RECONFIGURING VPN TUNNEL === Target Mode: " +
                    (enableCutoff ? "NIGHT MODE KILL-SWITCH" : "DAYTIME DNS PROTECTION")
            );

            // The builder setup matches the one in onStartCommand step for step, so a route change
            // made in one place also needs making in the other.
            Builder builder = new Builder()
                    .setMtu(1500)
                    .setBlocking(true);

            if (enableCutoff) {
                builder.setSession("Halvo Night Mode Cutoff");
                builder.addAddress("10.0.0.2", 24);
                builder.addRoute("0.0.0.0", 0);
                builder.addDnsServer("10.0.0.2");

                builder.addAddress("fd00::2", 128);
                builder.addRoute("::", 0);
                builder.addDnsServer("fd00::2");
            } else {
                builder.setSession("Halvo DNS Protection");

                builder.addAddress("10.0.0.2", 24);
                builder.addDnsServer(resolvedDnsIp);
                builder.addDnsServer("10.0.0.2");

                builder.addRoute(resolvedDnsIp, 32);
                builder.addRoute("10.0.0.2", 32);

                builder.addAddress("fd00::2", 128);
                builder.addRoute("::", 0);
                builder.addDnsServer("fd00::2");

                String[] fallbacks = new String[]{
                        "8.8.8.8", "8.8.4.4",
                        "1.1.1.1", "1.0.0.1",
                        "9.9.9.9", "149.112.112.112",
                        "208.67.222.222", "208.67.220.220"
                };
                for (String fallbackIp : ArraysKt.asList(fallbacks)) {
                    try {
                        builder.addRoute(fallbackIp, 32);
                    } catch (Exception e) {
                        android.util.Log.w(
                                "ZoraVpnService",
                                "Optional DNS route " + fallbackIp + " failed: " + e.getMessage()
                        );
                    }
                }
            }

            try {
                builder.addDisallowedApplication(getPackageName());
            } catch (Exception ex) {
                android.util.Log.w(
                        "ZoraVpnService",
                        "Could not exclude package " +
                        getPackageName() + ": " + ex.getMessage()
                );
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PlatformCompat.applyApi29Settings(builder);
            }

            ParcelFileDescriptor newVpn = builder.establish();
            if (newVpn == null) {
                android.util.Log.e(
                        "ZoraVpnService",
                        "Failed to re-establish VPN interface in reconfigureTunnel!"
                );
                return;
            }

            // vpnInterface is switched before the old thread is interrupted, so the old worker's
            // loop condition already fails. Closing the old descriptor then unblocks its pending
            // read, which ends with length -1 and logs no warning because vpnInterface no longer
            // matches.
            ParcelFileDescriptor oldVpn = this.vpnInterface;
            Thread
            oldThread = this.workerThread;
            this.vpnInterface = newVpn;
            this.cutoffActive = enableCutoff;

            if (oldThread != null) {
                oldThread.interrupt();
            }

            if (oldVpn != null) {
                try {
                    oldVpn.close();
                } catch (Exception e) {
                    android.util.Log.w(
                            "ZoraVpnService",
                            "Error closing old vpnInterface: " + e.getMessage()
                    );
                }
            }

            // The new worker picks up the new descriptor because vpnInterface was assigned above,
            // before this thread starts.
            Thread
            newThread = new Thread(
                    this,
                    "HalvoVpnWorkerThread"
            );
            newThread.start();
            this.workerThread = newThread;

            // Refreshes the notification text now that cutoffActive has changed.
            updateNotification();

            android.util.Log.i(
                    "ZoraVpnService",
                    "Halvo VPN Tunnel successfully reconfigured! Active Mode: " +
                    (enableCutoff
                            ? "KILL-SWITCH (Bedtime Cutoff)"
                            : "NORMAL (DNS Filter)")
            );
        } catch (Exception e) {
            android.util.Log.e(
                    "ZoraVpnService",
                    "Error reconfiguring Halvo VPN tunnel: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * Snapshots vpnInterface once, opens input and output streams on it and reads one packet per
     * read. Packets that are not IPv4 UDP to port 53 with a complete payload are skipped, and
     * qualifying queries are copied out and handed to packetExecutor. The loop ends when
     * tunnelRunning is false, on an interrupt, on a descriptor swap, or on EOF or a read error.
     */
    @Override
    public
    void
    run() {
        ParcelFileDescriptor
        currentPfd = this.vpnInterface;
        if (currentPfd == null) {
            return;
        }
        // Shared with the response tasks so they write into this tunnel's stream
        Ref.ObjectRef
        outputRef = new Ref.ObjectRef();
        FileInputStream
        inputStream = null;
        try {
            inputStream = new FileInputStream(
                    currentPfd.getFileDescriptor()
            );
            outputRef.element = new FileOutputStream(
                    currentPfd.getFileDescriptor()
            );

            // 32767 bytes is well above the 1500-byte MTU set on the builder, so one read holds
            // any single packet. Reads go into the backing array, which leaves the position at 0.
            ByteBuffer
            byteBuf = ByteBuffer.allocate(32767);

            // The identity check on vpnInterface lets reconfigureTunnel retire this worker without
            // a separate flag.
            while (tunnelRunning && !Thread.currentThread().isInterrupted() && Intrinsics.areEqual(this.vpnInterface, currentPfd)) {
                byteBuf.clear();
                int length;
                try {
                    length = inputStream.read(byteBuf.array());
                } catch (Exception e) {
                    // Errors are logged only while this descriptor is still current; a read that
                    // fails because stopTunnel or a reconfigure closed the descriptor stays
                    // silent.
                    if (tunnelRunning && Intrinsics.areEqual(this.vpnInterface, currentPfd)) {
                        android.util.Log.w(
                                "ZoraVpnService",
                                "VPN read error: " + e.getMessage()
                        );
                    }
                    // Treating the failure as -1 sends it down the EOF path below, which ends this
                    // worker.
                    length = -1;
                }

                if (length < 0) {
                    android.util.Log.i(
                            "ZoraVpnService",
                            "VPN tunnel interface closed or EOF reached"
                    );
                    break;
                }

                if (length == 0) continue;

                // With the limit at the read length, every later get past the packet's end throws,
                // and the inner catch turns that into a skipped packet.
                byteBuf.limit(length);
                try {
                    byte firstByte = byteBuf.get(0);
                    // Example: first byte 0x45 (69) gives (69 & 255) >>> 4 = 4, so IPv4, and (69 &
                    // 15) * 4 = 20 header bytes.
                    int version = (firstByte & 255) >>> 4;

                    // Only IPv4 packets are handled
                    if (version == 6 || version != 4) {
                        continue;
                    }

                    int headerLength = (firstByte & 15) * 4;
                    if (headerLength < 20) {
                        continue;
                    }
                    // payloadOffset points just past the 8-byte UDP header; with a 20-byte IP
                    // header the DNS message starts at byte 28, and a shorter packet is skipped.
                    int payloadOffset = headerLength + 8;
                    if (length < payloadOffset) {
                        continue;
                    }

                    // Byte 9 of the IPv4 header is the protocol field, where 17 means UDP.
                    int protocol = byteBuf.get(9) & 255;
                    // In cutoff mode every packet reaches the continue at the end of this block,
                    // so nothing is forwarded and only DNS queries get a reply.
                    if (this.cutoffActive) {
                        if (protocol == 17 && length >= payloadOffset) {
                            // Ports and the UDP length are big-endian 16-bit values; for example,
                            // bytes 0x00 and 0x35 give (0 << 8) | 53 = 53.
                            int sourcePortInt = ((byteBuf.get(headerLength) & 255) << 8)
                                    | (byteBuf.get(headerLength + 1) & 255);
                            int destPortInt = ((byteBuf.get(headerLength + 2) & 255) << 8)
                                    | (byteBuf.get(headerLength + 3) & 255);
                            int udpLength = ((byteBuf.get(headerLength + 4) & 255) << 8)
                                    | (byteBuf.get(headerLength + 5) & 255);

                            // In effect only destination port 53 qualifies, provided the source
                            // port is neither 80 nor 443 and the UDP length covers at least its
                            // own 8-byte header.
                            if (destPortInt != 443 && sourcePortInt != 443 && destPortInt != 80
                                    && sourcePortInt != 80 && destPortInt == 53 && udpLength >= 8) {
                                byte[] clientIpBytes = new byte[4];
                                // Bytes 12–15 hold the IPv4 source (the querying client) and bytes
                                // 16–19 the destination (the DNS server it addressed); the reply
                                // swaps the two.
                                byteBuf.position(12);
                                byteBuf.get(clientIpBytes);

                                byte[] serverIpBytes = new byte[4];
                                byteBuf.position(16);
                                byteBuf.get(serverIpBytes);

                                // Example: a 60-byte packet with a 20-byte header and udpLength 40
                                // gives a 32-byte query, and 28 + 32 = 60 fits. A UDP length
                                // claiming more than was read causes the packet to be skipped.
                                int queryLength = udpLength - 8;
                                if (queryLength > 0 && payloadOffset + queryLength <= length) {
                                    byte[] dnsQuery = new byte[queryLength];
                                    byteBuf.position(payloadOffset);
                                    byteBuf.get(dnsQuery);

                                    Executor
                                    executor = this.packetExecutor;
                                    if (executor != null) {
                                        // The arrays are new for each packet, so the task owns its
                                        // copies while byteBuf is reused for the next read.
                                        executor.execute(
                                                () -> sendRefusedResponse(
                                                        this,
                                                        dnsQuery,
                                                        clientIpBytes,
                                                        sourcePortInt,
                                                        serverIpBytes,
                                                        destPortInt,
                                                        outputRef
                                                )
                                        );
                                    }
                                }
                            }
                        }
                        continue;
                    }

                    // Filtering mode repeats the same UDP and port-53 checks as the cutoff branch,
                    // then hands the query on instead of refusing it.
                    if (protocol != 17) {
                        continue;
                    }
                    int srcPortInt = ((byteBuf.get(headerLength) & 255) << 8)
                            | (byteBuf.get(headerLength + 1) & 255);
                    int destPortInt = ((byteBuf.get(headerLength + 2) & 255) << 8)
                            | (byteBuf.get(headerLength + 3) & 255);
                    int udpLength = ((byteBuf.get(headerLength + 4) & 255) << 8)
                            | (byteBuf.get(headerLength + 5) & 255);

                    if (destPortInt != 443 && srcPortInt != 443 && destPortInt != 80
                            && srcPortInt != 80 && destPortInt == 53 && udpLength >= 8) {
                        byte[] clientIpBytes = new byte[4];
                        byteBuf.position(12);
                        byteBuf.get(clientIpBytes);

                        byte[] serverIpBytes = new byte[4];
                        byteBuf.position(16);
                        byteBuf.get(serverIpBytes);

                        int queryLength = udpLength - 8;
                        if (queryLength > 0 && payloadOffset + queryLength <= length) {
                            byte[] dnsQuery = new byte[queryLength];
                            byteBuf.position(payloadOffset);
                            byteBuf.get(dnsQuery);

                            Executor
                            executor = this.packetExecutor;
                            if (executor != null) {
                                // DnsQueryTask receives the service, the query, the client
                                // address, both ports and the shared outputRef; what gets sent
                                // back is decided there.
                                executor.execute(
                                        new DnsQueryTask(
                                                this,
                                                dnsQuery,
                                                clientIpBytes,
                                                srcPortInt,
                                                destPortInt,
                                                outputRef
                                        )
                                );
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed packet, or a RejectedExecutionException once packetExecutor has
                    // been shut down, ends up here; only that packet is dropped and the loop goes
                    // on.
                    android.util.Log.w(
                            "ZoraVpnService",
                            "Discarded malformed packet or task rejected in loop: " + e.getMessage()
                    );
                }
            }
        }
        catch (Exception e) {
            if (e instanceof InterruptedException) {
                android.util.Log.d(
                        "ZoraVpnService",
                        "Halvo VPN Worker thread interrupted."
                );
            } else {
                android.util.Log.e(
                        "ZoraVpnService",
                        "Halvo VPN tunnel loop exception: "
                        + e.getMessage()
                );
            }
        }
        finally {
            // Both streams close once the loop ends. A task still holding outputRef afterwards
            // writes to a closed stream, and that write fails inside the task's own catch.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                FileOutputStream
                outputStream = (FileOutputStream) outputRef.element;
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (Exception closeError) {
                // Close failures during shutdown are ignored
            }
        }
    }

    /**
     * Static so it can run as a lambda on the pool. It turns the query into a REFUSED reply and
     * writes it into the tunnel as one IPv4/UDP packet. Queries shorter than 12 bytes, the size of
     * a DNS header, are ignored.
     */
    public static
    void
    sendRefusedResponse(
            ZoraVpnService service,
            byte[] dnsPayload,
            byte[] clientIP,
            int clientPort,
            byte[] serverIP,
            int serverPort,
            Ref.ObjectRef outputRef
    ) {
        // The stream is read from outputRef when the task runs; if the worker has already ended it
        // may be closed, and the write then throws and is logged at debug level.
        FileOutputStream outStream = (FileOutputStream) outputRef.element;
        try {
            if (dnsPayload.length < 12) {
                return;
            }
            // The clone keeps the transaction ID, the question count in bytes 4–5 and the question
            // section, so the client can match the reply to its query.
            byte[] dnsResponse = dnsPayload.clone();
            // Response flag with recursion desired; recursion available with REFUSED rcode
            dnsResponse[2] = (byte) 129;
            // 129 is 1000 0001: the top bit marks a response, the opcode is 0 and the low bit sets
            // recursion desired. -123 is 133 as an unsigned byte, 1000 0101: the top bit is
            // recursion available and the low four bits give rcode 5.
            dnsResponse[3] = (byte) -123;
            // Clear answer, authority and additional record counts
            dnsResponse[6] = 0;
            dnsResponse[7] = 0;
            dnsResponse[8] = 0;
            dnsResponse[9] = 0;
            dnsResponse[10] = 0;
            dnsResponse[11] = 0;

            // Source and destination are swapped relative to the query, so the reply appears to
            // come from the server address and port the client sent to.
            byte[] responsePacket = buildUdpPacket(
                    serverIP,
                    serverPort,
                    clientIP,
                    clientPort,
                    dnsResponse
            );

            // The service's monitor is the one reconfigureTunnel and checkBedtimeTransition hold,
            // and pool threads take it here, so two replies are never written to the stream at the
            // same time.
            synchronized (service) {
                if (outStream != null) {
                    outStream.write(responsePacket);
                }
            }
        } catch (Exception e) {
            android.util.Log.d(
                    "ZoraVpnService",
                    "sendDnsRefusedResponse error: " + e.getMessage()
            );
        }
    }

    /**
     * Builds a reply the same way as sendRefusedResponse but takes the stream directly. It locks
     * this instance, the same monitor sendRefusedResponse takes through its service argument.
     */
    public
    void
    sendServFailResponse(
            byte[] dnsPayload,
            byte[] clientIP,
            int clientPort,
            byte[] serverIP,
            int serverPort,
            FileOutputStream outStream
    ) {
        try {
            if (dnsPayload.length < 12) {
                return;
            }
            byte[] dnsResponse = dnsPayload.clone();
            // Response flag with recursion desired; recursion available with SERVFAIL rcode
            dnsResponse[2] = (byte) 129;
            // -126 is 130 as an unsigned byte, 1000 0010: recursion available plus rcode 2.
            dnsResponse[3] = (byte) -126;
            // Clear answer, authority and additional record counts
            dnsResponse[6] = 0;
            dnsResponse[7] = 0;
            dnsResponse[8] = 0;
            dnsResponse[9] = 0;
            dnsResponse[10] = 0;
            dnsResponse[11] = 0;

            byte[] responsePacket = buildUdpPacket(
                    serverIP,
                    serverPort,
                    clientIP,
                    clientPort,
                    dnsResponse
            );

            synchronized (this) {
                if (outStream != null) {
                    outStream.write(responsePacket);
                }
            }
        } catch (Exception e) {
            android.util.Log.d(
                    "ZoraVpnService",
                    "sendDnsServFailResponse error: " + e.getMessage()
            );
        }
    }

    /**
     * Posts a persistent alert with id 3002, separate from the service notification's 2002, that
     * opens the app's launcher activity. On API 26+ its channel is created on every call before
     * posting. It returns without posting when no NotificationManager is available.
     */
    public
    void
    showRevokedAlert() {
        Object
        systemService = getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.NotificationManager
        nm;
        if (systemService instanceof android.app.NotificationManager) {
            nm = (android.app.NotificationManager)systemService;
        }
        else {
            nm = null;
        }
        if (nm == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26Helpers.prepareChannel();
            android.app.NotificationChannel
            channel = Api26Helpers.createAlertChannel();
            Api26Helpers.describeAlertChannel(channel);
            Api26Helpers.enableAlertLights(channel);
            Api26Helpers.enableAlertVibration(channel);
            Api26Helpers.showAlertOnLockscreen(channel);

            nm.createNotificationChannel(channel);
        }

        Intent
        launchIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());

        // NEW_TASK is needed because the activity is launched from a notification, outside any
        // existing activity task; CLEAR_TOP reuses an open instance instead of stacking another.
        if (launchIntent != null) {
            launchIntent.setFlags(
                       Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
        }

        // Request code 3001 with FLAG_UPDATE_CURRENT reuses the alert's PendingIntent across calls
        // and refreshes its intent; FLAG_IMMUTABLE keeps it unchangeable by the receiver.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        int requestCode = 3001;
        PendingIntent
        pendingIntent = PendingIntent.getActivity(
                this,
                requestCode,
                launchIntent,
                pendingIntentFlags
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = Api26Helpers.alertNotificationBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        // setOngoing(true) with setAutoCancel(false) keeps the alert from being swiped away or
        // dismissed by a tap. PRIORITY_MAX matters on devices below API 26, where channels do not
        // exist.
        Notification alertNotification = builder
                .setContentTitle("\u26a0\ufe0f \u062a\u0646\u0628\u064a\u0647 \u0623\u0645\u0646\u064a \u062e\u0637\u064a\u0631: \u062a\u0645 \u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u062d\u0645\u0627\u064a\u0629!")
                .setContentText(
                        "\u062a\u0645 \u0641\u0635\u0644 \u0646\u0641\u0642 \u062d\u0645\u0627\u064a\u0629 Halvo \u0628\u0648\u0627\u0633\u0637\u0629 \u062a\u0637\u0628\u064a\u0642 \u0622\u062e\u0631 \u0623\u0648 \u0645\u0646 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a. \u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u062a\u0641\u0639\u064a\u0644 \u0641\u0648\u0631\u0627\u064b."
                )
                .setStyle(
                        new Notification.BigTextStyle()
                .bigText(
                        "\u062a\u0645 \u0641\u0635\u0644 \u0646\u0641\u0642 \u062d\u0645\u0627\u064a\u0629 Halvo \u0648\u062a\u0635\u0641\u064a\u0629 \u0627\u0644\u0640 DNS \u0628\u0648\u0627\u0633\u0637\u0629 \u062a\u0637\u0628\u064a\u0642 VPN \u0622\u062e\u0631 \u0623\u0648 \u0639\u0628\u0631 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0647\u0627\u062a\u0641. \u0623\u0637\u0641\u0627\u0644\u0643 \u063a\u064a\u0631 \u0645\u062d\u0645\u064a\u064a\u0646 \u062d\u0627\u0644\u064a\u0627\u064b! \u064a\u0631\u062c\u0649 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0648\u0625\u0639\u0627\u062f\u0629 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062d\u0635\u0646."
                )
                        )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(android.app.Notification.PRIORITY_MAX)
                .build();

        nm.notify(
                3002,
                alertNotification
        );
    }

    /**
     * Builds the ongoing service notification, which opens the launcher activity and picks its
     * title and text by mode; request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
     * across rebuilds.
     */
    public
    Notification
    buildNotification() {
        Intent
        launchIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());

        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        int requestCode = 0;
        PendingIntent
        pendingIntent = PendingIntent.getActivity(
                this,
                requestCode,
                launchIntent,
                pendingIntentFlags
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = Api26Helpers.serviceNotificationBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        // The OR lets a schedule that has just turned active show the cutoff wording before any
        // reconfigure. When cutoffActive is already true, isBedtimeCutoffActive is skipped along
        // with its preference writes.
        boolean
        nightCutoffActive = this.cutoffActive || isBedtimeCutoffActive();

        String
        contentText = nightCutoffActive
                ? "\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0645\u0642\u0637\u0648\u0639 \u0628\u0627\u0644\u0643\u0627\u0645\u0644 (10:30 \u0645 - 05:00 \u0635) \u0644\u062d\u0645\u0627\u064a\u0629 \u0646\u0648\u0645 \u0627\u0644\u0637\u0641\u0644"
                : "\u0627\u0644\u062d\u0645\u0627\u064a\u0629 \u062a\u0639\u0645\u0644: \u062a\u0635\u0641\u064a\u0629 \u0627\u0644\u0640 DNS \u0648\u062d\u0638\u0631 \u0627\u0644\u0645\u0648\u0627\u0642\u0639 \u0627\u0644\u0625\u0628\u0627\u062d\u064a\u0629 \u0645\u0641\u0639\u0651\u0644";
        return builder
                .setContentTitle(
                        nightCutoffActive ? "Halvo - \u0648\u0636\u0639 \u0648\u0642\u062a \u0627\u0644\u0646\u0648\u0645 \u0646\u0634\u0637 \ud83c\udf19" : "Halvo - \u0627\u0644\u062d\u0635\u0646 \u0627\u0644\u0631\u0642\u0645\u064a \u0646\u0634\u0637"
                )
                .setContentText(contentText)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Tears down in dependency order: the flag first so the worker and checks stop, then the
     * heartbeat, network callback, pool and worker. The descriptor comes last so closing it
     * unblocks the worker's read, and finally the foreground notification is removed. Null fields
     * are skipped at each step.
     */
    public
    void
    stopTunnel() {
        tunnelRunning = false;
        stopHeartbeat();
        try {
            if (this.networkCallback != null) {
                android.net.ConnectivityManager cm = this.connectivityManager;
                if (cm != null) {
                    cm.unregisterNetworkCallback(this.networkCallback);
                }
            }
        } catch (Exception e) {
            android.util.Log.d("ZoraVpnService", "Error unregistering NetworkCallback: " + e.getMessage());
        } finally {
            // finally nulls both fields even when unregistering throws, so a later stopTunnel does
            // not retry with a stale callback.
            this.networkCallback = null;
            this.connectivityManager = null;
        }
        try {
            ExecutorService executor = this.packetExecutor;
            if (executor != null) {
                // shutdownNow interrupts running DNS tasks and drops queued ones; with the field
                // null, the worker stops handing out new queries.
                executor.shutdownNow();
            }
            this.packetExecutor = null;

            Thread thread = this.workerThread;
            if (thread != null) {
                thread.interrupt();
            }
            this.workerThread = null;

            ParcelFileDescriptor
            pfd = this.vpnInterface;
            if (pfd != null) {
                pfd.close();
            }
            this.vpnInterface = null;

            android.util.Log.i("ZoraVpnService", "Halvo DNS Protection VPN tunnel closed cleanly.");
        } catch (Exception e) {
            android.util.Log.e("ZoraVpnService", "Error closing Halvo VPN interface: " + e.getMessage());
        }
        // The true argument removes the notification along with foreground status.
        stopForeground(true);
    }

    /**
     * Builds a complete IPv4/UDP datagram: a 20-byte IP header with no options, an 8-byte UDP
     * header, then the payload. Both addresses must be 4 bytes for this layout. Example: a 30-byte
     * payload gives a total length of 58 and a UDP length of 38.
     */
    public
    static
    byte[]
    buildUdpPacket(
            byte[] srcIP,
            int srcPort,
            byte[] dstIP,
            int dstPort,
            byte[] dnsPayload
    ) {
        int ipHeaderLen = 20;
        int udpHeaderLen = 8;
        int totalLen = ipHeaderLen + udpHeaderLen + dnsPayload.length;
        ByteBuffer packet = ByteBuffer.allocate(totalLen);

        // 69 is 0x45, meaning version 4 and a header of 5 32-bit words (20 bytes); the next byte
        // is a zero type-of-service.
        packet.put((byte) 69);
        packet.put((byte) 0);
        packet.putShort((short) totalLen);
        packet.putShort((short) 0);
        // 16384 is 0x4000, which sets the don't-fragment bit with fragment offset 0; the
        // identification before it is 0.
        packet.putShort((short) 16384);
        // TTL 64, then protocol 17 (UDP) and a zero checksum placeholder that is filled in after
        // the addresses are written.
        packet.put((byte) 64);
        int protocolUdp = 17;
        packet.put((byte) protocolUdp);
        packet.putShort((short) 0);
        packet.put(srcIP);
        packet.put(dstIP);

        // array() returns the buffer's backing array, so it already holds the 20 header bytes just
        // written.
        byte[] headerBytes = packet.array();

        // IPv4 header checksum
        int sum = 0;
        // Adds the ten 16-bit header words while the checksum field is still zero; the ternary
        // always takes its first branch because 20 is even.
        for (int i = 0; i < ipHeaderLen; i += 2) {
            sum += (headerBytes[i] & 255) << 8 | (i + 1 < ipHeaderLen ? headerBytes[i + 1] & 255 : 0);
        }
        // Folds carries back into the low 16 bits: for example, 0x2B3C4 becomes 0xB3C4 + 0x2 =
        // 0xB3C6, whose complement is 0x4C39.
        while (sum >> 16 > 0) {
            sum = (sum & 65535) + (sum >> 16);
        }
        // The absolute putShort writes at offset 10 without moving the position, which stays at 20
        // for the UDP header.
        packet.putShort(10, (short) (~sum & 65535));

        packet.putShort((short) srcPort);
        packet.putShort((short) dstPort);
        int udpLen = dnsPayload.length + udpHeaderLen;
        packet.putShort((short) udpLen);
        // A zero UDP checksum means no checksum under IPv4, so the payload is never summed.
        int udpChecksum = 0;
        packet.putShort((short) udpChecksum);
        packet.put(dnsPayload);

        return packet.array();
    }
}
