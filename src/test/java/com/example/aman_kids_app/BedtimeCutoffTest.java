/*
 * Tests the bedtime cutoff of the VPN service: trusted time built from the calibration the Flutter
 * side stores, the nightly window and expiry, the lock raised when the device clock jumps away
 * from trusted time, and the switch between the normal tunnel and the cutoff tunnel. Trusted time
 * comes from the "flutter."-prefixed keys in the Flutter preferences, paired with an
 * elapsed-realtime stamp; the bedtime config and the lock live in the secure preferences.
 * Services, preferences and DNS probing are shared through static helpers of ZoraVpnServiceTest,
 * whose tearDown runs after each test here. Tests call isBedtimeCutoffActive, onStartCommand or
 * the heartbeat runnable and then read the stored flags and the last tunnel built.
 */
package com.example.aman_kids_app;

import static com.example.aman_kids_app.ZoraVpnServiceTest.alarm;
import static com.example.aman_kids_app.ZoraVpnServiceTest.app;
import static com.example.aman_kids_app.ZoraVpnServiceTest.ask;
import static com.example.aman_kids_app.ZoraVpnServiceTest.assertNoAnswerToNonDns;
import static com.example.aman_kids_app.ZoraVpnServiceTest.closedPort;
import static com.example.aman_kids_app.ZoraVpnServiceTest.intent;
import static com.example.aman_kids_app.ZoraVpnServiceTest.notification;
import static com.example.aman_kids_app.ZoraVpnServiceTest.secure;
import static com.example.aman_kids_app.ZoraVpnServiceTest.startDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.lifecycle.DispatchRunnable;

import app.support.TypefaceCompatBase;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import tun.TunDevice;

@RunWith(RobolectricTestRunner.class)
public class BedtimeCutoffTest {
    /**
     * Intent action the bedtime alarm fires and that onStartCommand handles to re-evaluate the
     * cutoff.
     */
    private static final String CHECK = "com.zora.vpn.CHECK_BEDTIME_SCHEDULE";
    private static final long HOUR = 3600000L;

    /**
     * Reuses ZoraVpnServiceTest's cleanup, which also handles controllers that created() registers
     * in its started list.
     */
    @After
    public void tearDown() throws IOException {
        new ZoraVpnServiceTest().tearDown();
    }

    /**
     * The store the Flutter plugin writes to; its keys carry the "flutter." prefix.
     */
    private static SharedPreferences flutter() {
        return app().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    private static long millis(String iso) {
        return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }

    /** Calibrates trusted time to iso now, as the Flutter side does; returns it in epoch ms. */
    private static long trust(String iso) {
        // The ISO time and the current elapsed realtime are written together: the helper adds the
        // elapsed time since this stamp to the ISO time.
        flutter().edit().putString("flutter.last_known_ntp_iso", iso)
                .putLong("flutter.last_elapsed_realtime_ms", SystemClock.elapsedRealtime()).commit();
        return millis(iso);
    }

    /** Trusted time at the given Algiers time of day, on a day the device clock cannot be on. */
    private static long trustAt(String time) {
        return trust("2020-06-01T" + time + ":00+01:00");
    }

    /**
     * An expiry of 0 is used with the permanent flag, under which the expiry is not checked.
     */
    private static void bedtime(boolean enabled, boolean permanent, long expiry) {
        secure().edit().putBoolean("is_bedtime_enabled", enabled).putBoolean("is_bedtime_permanent", permanent)
                .putLong("bedtime_expiry_timestamp_ms", expiry).commit();
    }

    /**
     * Only created, not started, so no tunnel exists; the controller is registered so tearDown
     * destroys it.
     */
    private static ZoraVpnService created() {
        ServiceController<ZoraVpnService> controller = Robolectric.buildService(ZoraVpnService.class).create();
        ZoraVpnServiceTest.started.add(controller);
        return controller.get();
    }

    /**
     * The cutoff notice is told apart by "10:30" in the text of notification 2002; other states
     * replace that text.
     */
    private static boolean cutoffNotification() {
        return notification(2002).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("10:30");
    }

    private static boolean locked() {
        return secure().getBoolean("clock_tamper_locked", false);
    }

    @Test
    public void trustedTimeComesFromCalibrationElseCacheElseDeviceClock() {
        Context context = app();
        long ntp = trust("2020-06-01T12:00:00+01:00");
        SystemClock.sleep(5000);
        // 5000 ms of elapsed time after calibration is added to the calibrated time, and the
        // result is cached as the trusted base.
        assertEquals(ntp + 5000, TypefaceCompatBase.currentTrustedTimeMillis(context));
        assertEquals(ntp + 5000, secure().getLong("trusted_time_base", 0));

        flutter().edit().putString("flutter.last_known_ntp_iso", "2021-01-01T00:00:00Z")
                .putInt("flutter.last_elapsed_realtime_ms", (int) SystemClock.elapsedRealtime()).commit();
        SystemClock.sleep(2000);
        // The newer calibration replaces the cached base: its time plus 2000 ms.
        assertEquals(millis("2021-01-01T00:00:00Z") + 2000, TypefaceCompatBase.currentTrustedTimeMillis(context));

        // A calibration from before a reboot, then an unreadable one: the cached base is used.
        secure().edit().putLong("trusted_time_base", 1000000000000L)
                .putLong("trusted_elapsed_base", SystemClock.elapsedRealtime()).commit();
        SystemClock.sleep(3000);
        // An elapsed stamp later than the current uptime marks the calibration as older than the
        // boot, so the cached base plus 3000 ms of elapsed time gives 1000000000000 + 3000.
        flutter().edit().putLong("flutter.last_elapsed_realtime_ms", SystemClock.elapsedRealtime() + 1).commit();
        assertEquals(1000000003000L, TypefaceCompatBase.currentTrustedTimeMillis(context));
        flutter().edit().putString("flutter.last_known_ntp_iso", "not a time").commit();
        assertEquals(1000000003000L, TypefaceCompatBase.currentTrustedTimeMillis(context));

        // A reboot that outlasts the uptime of the calibration and of the cached base: neither counts.
        trust("2020-06-01T12:00:00+01:00");
        // A fresh calibration with no elapsed time gives its own time exactly.
        assertEquals(ntp, TypefaceCompatBase.currentTrustedTimeMillis(context));
        // Raising the boot count makes both stored uptimes stale, so the result falls between two
        // device-clock readings.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        long before = System.currentTimeMillis();
        long now = TypefaceCompatBase.currentTrustedTimeMillis(context);
        assertTrue(now >= before && now <= System.currentTimeMillis());

        // With nothing stored at all the device clock is used.
        flutter().edit().clear().commit();
        secure().edit().clear().commit();
        before = System.currentTimeMillis();
        now = TypefaceCompatBase.currentTrustedTimeMillis(context);
        assertTrue(now >= before && now <= System.currentTimeMillis());
    }

    @Test
    public void cutoffFollowsTheWindowWhileEnabledUntilExpiry() {
        ZoraVpnService service = created();
        long night = trustAt("23:00");
        // The lock alone does not activate the cutoff while bedtime is disabled.
        secure().edit().putBoolean("clock_tamper_locked", true).commit();
        assertFalse(service.isBedtimeCutoffActive());
        secure().edit().putBoolean("clock_tamper_locked", false).commit();

        bedtime(true, true, 0);
        // The window runs from 22:30 inclusive to 05:00 exclusive and crosses midnight.
        String[] inside = {"22:30", "23:59", "00:00", "04:59"};
        String[] outside = {"05:00", "12:00", "22:29"};
        for (String time : inside) {
            trustAt(time);
            assertTrue(time, service.isBedtimeCutoffActive());
        }
        for (String time : outside) {
            trustAt(time);
            assertFalse(time, service.isBedtimeCutoffActive());
        }

        trustAt("23:00");
        // A permanent bedtime ignores an expiry already passed.
        bedtime(true, true, night - 1);
        assertTrue(service.isBedtimeCutoffActive());
        bedtime(true, false, night + HOUR);
        assertTrue(service.isBedtimeCutoffActive());
        // A non-permanent bedtime past its expiry is inactive, and the check also writes the
        // enabled flag back to false.
        bedtime(true, false, night - 1);
        assertFalse(service.isBedtimeCutoffActive());
        assertFalse(secure().getBoolean("is_bedtime_enabled", true));
    }

    @Test
    public void clockJumpAwayFromTrustedTimeLocksUntilTheClockAgrees() {
        ZoraVpnService service = created();
        long noon = trustAt("12:00");
        bedtime(true, true, 0);
        // The stored system time is ten minutes behind while the stored uptime is now, so the
        // clock moved ten minutes more than elapsed time; trusted time also disagrees with the
        // device clock, so this locks and cuts off even at noon.
        secure().edit().putLong("last_known_system_time", System.currentTimeMillis() - 600000)
                .putLong("last_elapsed_realtime", SystemClock.elapsedRealtime()).commit();
        assertTrue(service.isBedtimeCutoffActive());
        assertTrue(locked());
        // The lock stays without a further jump, and a passed expiry does not end it.
        bedtime(true, false, noon - 1);
        assertTrue(service.isBedtimeCutoffActive());
        assertTrue(secure().getBoolean("is_bedtime_enabled", false));

        // The clock agrees with trusted time again: the lock goes, and then the expiry applies.
        trust(OffsetDateTime.now().toString());
        assertFalse(service.isBedtimeCutoffActive());
        assertFalse(locked());
        assertFalse(secure().getBoolean("is_bedtime_enabled", true));

        // A jump back while the clock disagrees locks and leaves the saved bases in place.
        trustAt("12:00");
        bedtime(true, true, 0);
        // A clock that moved back relative to the stored base also locks, and the stored system
        // time is kept rather than overwritten.
        long ahead = System.currentTimeMillis() + 600000;
        secure().edit().putLong("last_known_system_time", ahead).commit();
        assertTrue(service.isBedtimeCutoffActive());
        assertTrue(locked());
        assertEquals(ahead, secure().getLong("last_known_system_time", 0));

        // A jump while the clock agrees with trusted time never locks.
        secure().edit().putBoolean("clock_tamper_locked", false)
                .putLong("last_known_system_time", System.currentTimeMillis() - 600000).commit();
        trust(OffsetDateTime.now().toString());
        service.isBedtimeCutoffActive();
        assertFalse(locked());
    }

    @Test
    public void startDuringCutoffRefusesEveryDnsQueryLocally() throws Exception {
        trustAt("23:00");
        bedtime(true, true, 0);
        // startDay is given a closed upstream port, so no real resolver is reached.
        ZoraVpnService service = startDay(closedPort());
        assertTrue(service.cutoffActive);
        // The cutoff tunnel routes all IPv4 and IPv6 traffic and hands out the tunnel's own DNS
        // addresses.
        assertEquals("Halvo Night Mode Cutoff", TunDevice.last.session);
        assertEquals(List.of("0.0.0.0/0", "::/0"), TunDevice.last.routes);
        assertEquals(List.of("10.0.0.2", "fd00::2"), TunDevice.last.dnsServers);
        assertTrue(cutoffNotification());
        // Every DNS query is refused locally, whatever address it is sent to, and non-DNS packets
        // get no answer.
        assertEquals("REFUSED", ask("10.0.0.2", "example.com"));
        assertEquals("REFUSED", ask("1.1.1.1", "kids.example"));
        assertNoAnswerToNonDns();
    }

    @Test
    public void updateBedtimeStoresTheConfigAndRebuildsTheTunnel() throws Exception {
        long night = trustAt("23:00");
        // The lock is set before the update to show that the update clears it.
        secure().edit().putBoolean("clock_tamper_locked", true).commit();
        ZoraVpnService service = startDay(closedPort());
        assertFalse(service.cutoffActive);

        // The update carries no permanent extra, so the stored permanent flag becomes false;
        // START_STICKY is returned.
        assertEquals(ZoraVpnService.START_STICKY, service.onStartCommand(intent("com.zora.vpn.UPDATE_BEDTIME",
                "EXTRA_BEDTIME_ENABLED", true, "EXTRA_BEDTIME_EXPIRY_MS", night + HOUR), 0, 2));
        SharedPreferences prefs = secure();
        assertTrue(prefs.getBoolean("is_bedtime_enabled", false));
        assertFalse(prefs.getBoolean("is_bedtime_permanent", true));
        assertEquals(night + HOUR, prefs.getLong("bedtime_expiry_timestamp_ms", 0));
        assertFalse(locked());
        // The trusted base is recorded at the update: no time has passed since calibration, so it
        // equals night.
        assertEquals(night, prefs.getLong("trusted_time_base", 0));
        assertTrue(service.cutoffActive);
        assertEquals("Halvo Night Mode Cutoff", TunDevice.last.session);
        assertEquals(List.of("0.0.0.0/0", "::/0"), TunDevice.last.routes);
        assertTrue(cutoffNotification());
        assertEquals("REFUSED", ask("10.0.0.2", "example.com"));

        // Disabling rebuilds the day tunnel and replaces the cutoff notice.
        service.onStartCommand(intent("com.zora.vpn.UPDATE_BEDTIME", "EXTRA_BEDTIME_ENABLED", false), 0, 3);
        assertFalse(service.cutoffActive);
        assertEquals("Halvo DNS Protection", TunDevice.last.session);
        assertFalse(cutoffNotification());
        TunDevice day = TunDevice.last;
        service.onStartCommand(intent("com.zora.vpn.UPDATE_BEDTIME", "EXTRA_BEDTIME_ENABLED", false), 0, 4);
        // Repeating the same disable still builds a new tunnel instance rather than keeping the
        // old one.
        assertNotSame(day, TunDevice.last);
        // The day tunnel forwards to the closed upstream port, so the query fails with SERVFAIL
        // instead of REFUSED.
        assertEquals("SERVFAIL", ask("127.0.0.1", "example.com"));
    }

    @Test
    public void heartbeatAndScheduleCheckSwitchTheRunningTunnel() throws Exception {
        trustAt("12:00");
        bedtime(true, true, 0);
        ZoraVpnService service = startDay(closedPort());
        TunDevice day = TunDevice.last;
        // At noon the runnable with code 5 leaves the same tunnel instance in place.
        new DispatchRunnable(service, 5).run();
        assertSame(day, TunDevice.last);

        trustAt("23:00");
        // At 23:00 the same runnable switches the running tunnel to the cutoff one.
        new DispatchRunnable(service, 5).run();
        assertTrue(service.cutoffActive);
        assertEquals("Halvo Night Mode Cutoff", TunDevice.last.session);
        assertTrue(cutoffNotification());
        assertEquals("REFUSED", ask("10.0.0.2", "example.com"));

        trustAt("05:00");
        // At 05:00 the schedule-check intent switches back to the day tunnel.
        service.onStartCommand(intent(CHECK), 0, 3);
        assertFalse(service.cutoffActive);
        assertEquals("Halvo DNS Protection", TunDevice.last.session);
        assertFalse(cutoffNotification());
        assertEquals("SERVFAIL", ask("127.0.0.1", "example.com"));
    }

    /** Arms the bedtime alarm and returns its delay from now. */
    private static long alarmDelay(ZoraVpnService service) {
        TypefaceCompatBase.scheduleNextBedtimeAlarm(service);
        ShadowAlarmManager.ScheduledAlarm next = alarm(CHECK);
        // The alarm uses elapsed realtime, so device-clock changes do not shift it, and may fire
        // while idle.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
        assertTrue(next.isAllowWhileIdle());
        return next.getTriggerAtMs() - SystemClock.elapsedRealtime();
    }

    @Test
    public void bedtimeAlarmIsSetForTheNextBoundaryOrAnEarlierExpiry() {
        ZoraVpnService service = created();
        trustAt("12:00");
        // From 12:00 the next boundary is 22:30: 10.5 hours.
        assertEquals(10 * HOUR + HOUR / 2, alarmDelay(service));
        trustAt("03:00");
        // From 03:00 the next boundary is 05:00: 2 hours.
        assertEquals(2 * HOUR, alarmDelay(service));
        trust("2020-12-31T23:10:00+01:00");
        // From 23:10 on a year's last day the next boundary is 05:00 the following day, across the
        // year change: 5 h 50 min.
        assertEquals(5 * HOUR + 50 * 60000, alarmDelay(service));

        long noon = trustAt("12:00");
        bedtime(true, false, noon + HOUR);
        // A non-permanent expiry before the next boundary wins: one hour.
        assertEquals(HOUR, alarmDelay(service));
        bedtime(true, true, noon + HOUR);
        // A permanent bedtime ignores the expiry, and an expiry already passed is ignored, so both
        // give the 22:30 boundary.
        assertEquals(10 * HOUR + HOUR / 2, alarmDelay(service));
        bedtime(true, false, noon - HOUR);
        assertEquals(10 * HOUR + HOUR / 2, alarmDelay(service));
    }
}
