/*
 * Tests the Flutter method channel that MainActivity registers: each call goes through the handler
 * stored on the activity's engine, and the answers it sends are collected in a list. Calls that
 * need VPN consent stay unanswered until the consent screen, opened with request code 2001, gets a
 * result. Started services are read from the application's shadow and bedtime state from the
 * secure preferences, with trusted time calibrated through the Flutter preferences. The static
 * tunnel flags of the service are reset after each test so none leaks into the next.
 */
package com.example.aman_kids_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import app.support.TypefaceCompatBase;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() runs the full lifecycle, which registers the channel handler.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void reset() {
        // These are static, so they would otherwise carry over into later tests.
        ZoraVpnService.tunnelRunning = false;
        ZoraVpnService.instance = null;
    }

    /** The answers a call gets through the handler MainActivity registered. */
    private List<Object> call(String method, Object... keysAndValues) {
        // Arguments come as key, value pairs; an odd count would fail at i + 1.
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The list stays empty while an answer is pending, and callers keep it to see answers that
        // arrive later.
        List<Object> answers = new ArrayList<>();
        activity.engine.channels.get(MainActivity.CHANNEL).send(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void notImplemented() {
                answers.add("not implemented");
            }
        });
        return answers;
    }

    private Intent startedService() {
        // Takes the next queued started service, or null when none is left, so each call consumes
        // one intent.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    /** Answers the open consent screen, which must have been asked for with request 2001. */
    private void answerConsent(int resultCode) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2001, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, resultCode, null);
    }

    private SharedPreferences securePrefs() {
        return TypefaceCompatBase.getSecurePreferences(activity);
    }

    private void calibrate(long trustedMillis) {
        // Stores the trusted time as an ISO instant with the current uptime, as trusted-time reads
        // expect.
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.last_known_ntp_iso", Instant.ofEpochMilli(trustedMillis).toString())
                .putLong("flutter.last_elapsed_realtime_ms", SystemClock.elapsedRealtime()).commit();
    }

    @Test
    public void startsAndAnswersCheckPermission() {
        // Robolectric's prepare returns a consent intent by default, so permission is false; a
        // null prepare result means consent was already given.
        assertEquals(List.of(false), call("checkPermission"));
        ShadowVpnService.setPrepareResult(null);
        assertEquals(List.of(true), call("checkPermission"));
    }

    @Test
    public void prepareVpnAnswersAtOnceOrAfterTheConsentScreen() {
        // With consent needed the call stays pending until the screen answers.
        List<Object> answers = call("prepareVpn");
        assertEquals(List.of(), answers);
        answerConsent(Activity.RESULT_OK);
        assertEquals(List.of(true), answers);

        answers = call("prepareVpn");
        answerConsent(Activity.RESULT_CANCELED);
        assertEquals(List.of(false), answers);
        // A refused consent answers false, clears the pending callback and starts no service.
        assertNull(activity.pendingCallback);
        assertNull(startedService());

        ShadowVpnService.setPrepareResult(null);
        // With consent already given the answer is immediate and no screen opens.
        assertEquals(List.of(true), call("prepareVpn"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void startVpnStartsTheServiceWithTheGivenOrDefaultServers() {
        ShadowVpnService.setPrepareResult(null);
        // Without dns_server the adguard_server value becomes the DNS server, the DoT server falls
        // back to a fixed host, and the port is passed through.
        assertEquals(List.of(true), call("startVpn", "adguard_server", "filter.example", "dot_port", 5353));
        Intent start = startedService();
        assertEquals("com.zora.vpn.START", start.getAction());
        assertEquals(ZoraVpnService.class.getName(), start.getComponent().getClassName());
        assertEquals("filter.example", start.getStringExtra("EXTRA_DNS_SERVER"));
        assertEquals("dns.filter-host.example", start.getStringExtra("EXTRA_DOT_SERVER"));
        assertEquals(5353, start.getIntExtra("EXTRA_DOT_PORT", 0));

        // dns_server wins over adguard_server, and a missing port becomes 853.
        assertEquals(List.of(true), call("startVpnDns", "dns_server", "dns.example", "adguard_server", "no.example",
                "dot_server", "dot.example"));
        start = startedService();
        assertEquals("dns.example", start.getStringExtra("EXTRA_DNS_SERVER"));
        assertEquals("dot.example", start.getStringExtra("EXTRA_DOT_SERVER"));
        assertEquals(853, start.getIntExtra("EXTRA_DOT_PORT", 0));
    }

    @Test
    public void startVpnWaitsForConsentAndStartsOnlyWhenGiven() {
        // The host is held until consent; only a granted consent starts the service, and the held
        // host is then cleared.
        List<Object> answers = call("startVpn", "dns_server", "dns.example");
        assertEquals(List.of(), answers);
        assertNull(startedService());
        answerConsent(Activity.RESULT_OK);
        assertEquals(List.of(true), answers);
        Intent start = startedService();
        assertEquals("dns.example", start.getStringExtra("EXTRA_DNS_SERVER"));
        assertEquals(853, start.getIntExtra("EXTRA_DOT_PORT", 0));
        assertNull(activity.pendingDnsHost);

        // A refused consent answers false and starts nothing.
        answers = call("startVpnDns");
        answerConsent(Activity.RESULT_CANCELED);
        assertEquals(List.of(false), answers);
        assertNull(startedService());
    }

    @Test
    public void stopVpnSendsStopToTheService() {
        // Both method names send the stop action and answer true at once.
        for (String method : new String[]{"stopVpn", "stopVpnDns"}) {
            assertEquals(List.of(true), call(method));
            assertEquals("com.zora.vpn.STOP", startedService().getAction());
        }
    }

    @Test
    public void vpnStatusIsTheServiceStateElseWhetherTheNetworkIsAVpn() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // With no tunnel running and no VPN network the answer is false.
        assertEquals(List.of(false), call("checkActive"));
        ZoraVpnService.tunnelRunning = true;
        assertEquals(List.of(true), call("getVpnStatus"));
        ZoraVpnService.tunnelRunning = false;
        // With the tunnel flag off, an active network with VPN transport still makes the answer
        // true.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertEquals(List.of(true), call("isVpnActive"));
    }

    @Test
    public void updateBedtimeConfigStoresItAndTellsTheService() {
        // A created service is needed for the update to reach it.
        ServiceController<ZoraVpnService> service = Robolectric.buildService(ZoraVpnService.class).create();
        securePrefs().edit().putBoolean("clock_tamper_locked", true).commit();
        // The call stores the config, clears the lock, records uptime and system time as new
        // bases, and sends the update action to the service.
        assertEquals(List.of(true), call("updateBedtimeConfig", "enabled", true, "isPermanent", false,
                "expiryTimestampMs", 4102444800000L));
        SharedPreferences prefs = securePrefs();
        assertTrue(prefs.getBoolean("is_bedtime_enabled", false));
        assertFalse(prefs.getBoolean("is_bedtime_permanent", true));
        assertEquals(4102444800000L, prefs.getLong("bedtime_expiry_timestamp_ms", 0));
        assertFalse(prefs.getBoolean("clock_tamper_locked", true));
        assertEquals(SystemClock.elapsedRealtime(), prefs.getLong("last_elapsed_realtime", 0));
        assertTrue(prefs.getLong("last_known_system_time", 0) > 0);
        Intent update = startedService();
        assertEquals("com.zora.vpn.UPDATE_BEDTIME", update.getAction());
        assertTrue(update.getBooleanExtra("EXTRA_BEDTIME_ENABLED", false));
        assertEquals(4102444800000L, update.getLongExtra("EXTRA_BEDTIME_EXPIRY_MS", 0));
        // Notification 2002 is posted after the update.
        assertNotNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2002));
        service.destroy();

        // With no arguments bedtime is stored as disabled with expiry 0, and the intent's
        // permanent extra is false.
        assertEquals(List.of(true), call("updateBedtimeConfig"));
        assertFalse(securePrefs().getBoolean("is_bedtime_enabled", true));
        assertEquals(0L, securePrefs().getLong("bedtime_expiry_timestamp_ms", -1));
        assertFalse(startedService().getBooleanExtra("EXTRA_BEDTIME_PERMANENT", true));
    }

    @Test
    public void getBedtimeStatusJudgesTheWindowTamperingAndExpiryOnTrustedTime() {
        long midnight = Instant.parse("2026-06-01T23:00:00Z").toEpochMilli();
        calibrate(midnight);
        securePrefs().edit().putBoolean("is_bedtime_enabled", true).commit();
        Map<?, ?> status = (Map<?, ?>) call("getBedtimeStatus").get(0);
        // The status map's keys come in this fixed order.
        assertEquals(List.of("enabled", "isPermanent", "expiryTimestampMs", "isBedtimeWindowActive",
                "isCutoffActive", "isTamperLocked"), new ArrayList<>(status.keySet()));
        // At the calibrated time the window is open, so the cutoff is active.
        assertEquals(true, status.get("isBedtimeWindowActive"));
        assertEquals(true, status.get("isCutoffActive"));

        // Noon by trusted time, the device clock far from it and jumped ten minutes ahead of elapsed time.
        calibrate(midnight - 11 * 3600_000L);
        securePrefs().edit().putLong("last_known_system_time", System.currentTimeMillis() - 600_000L)
                .putLong("last_elapsed_realtime", SystemClock.elapsedRealtime()).commit();
        status = (Map<?, ?>) call("getBedtimeStatus").get(0);
        assertEquals(false, status.get("isBedtimeWindowActive"));
        assertEquals(true, status.get("isTamperLocked"));
        // The lock keeps the cutoff active although the window is closed.
        assertEquals(true, status.get("isCutoffActive"));

        // The clock agrees with trusted time again: the lock is released, and a past expiry ends bedtime.
        calibrate(System.currentTimeMillis());
        securePrefs().edit().putLong("bedtime_expiry_timestamp_ms", System.currentTimeMillis() - 60_000L).commit();
        status = (Map<?, ?>) call("getBedtimeStatus").get(0);
        assertEquals(false, status.get("isTamperLocked"));
        assertEquals(false, status.get("enabled"));
        assertEquals(false, status.get("isCutoffActive"));
        assertFalse(securePrefs().getBoolean("is_bedtime_enabled", true));
    }

    @Test
    public void rebindAnswersTrueAndUnknownMethodsAreNotImplemented() {
        // Unknown method names fall through to notImplemented.
        assertEquals(List.of(true), call("rebindNetworkInterface"));
        assertEquals(List.of("not implemented"), call("noSuchMethod"));
    }
}
