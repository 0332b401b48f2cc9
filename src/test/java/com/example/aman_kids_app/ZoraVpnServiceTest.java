/*
 * Robolectric tests that drive ZoraVpnService the way Android would. start builds each service
 * through a ServiceController, records it in the static started list and calls onStartCommand.
 * tearDown destroys every recorded controller and resets the static fields that the service and
 * TunDevice share across tests: instance, tunnelRunning, last and underlyingNetworks. The DNS
 * tests write hand-built IPv4/UDP packets into TunDevice.last and read the replies back, with a
 * local DotResolver answering on the other side. The remaining tests inspect the shadowed alarm,
 * notification and connectivity services after start, stop, revoke and task removal.
 */
package com.example.aman_kids_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;

import app.bridge.UnderlyingNetworkCallback;
import app.support.TypefaceCompatBase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import resolver.DotResolver;
import tun.TunDevice;

@RunWith(RobolectricTestRunner.class)
public class ZoraVpnServiceTest {
    /**
     * The action of a normal start; taskRemovalSchedulesARestart also uses it to find the restart
     * alarm, whose intent carries the same action.
     */
    static final String START = "com.zora.vpn.START";
    /**
     * Static because the static start helper fills it; tearDown destroys and clears it after every
     * test, so a test sees only its own services.
     */
    static final List<ServiceController<ZoraVpnService>> started = new ArrayList<>();
    /**
     * Set only by tests that run a resolver; JUnit makes a new test object per test, so it starts
     * null and tearDown closes it only when set.
     */
    private DotResolver resolver;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences secure() {
        return TypefaceCompatBase.getSecurePreferences(app());
    }

    /** An intent for the service with the extras given as name, value pairs. */
    static Intent intent(String action, Object... extras) {
        Intent intent = new Intent(app(), ZoraVpnService.class).setAction(action);
        // Extras must come in pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            String name = (String) extras[i];
            Object value = extras[i + 1];
            // Each boxed type picks its own putExtra overload so the extra keeps its type; for
            // example, intent(START, "EXTRA_DOT_PORT", 8853) stores an int extra.
            if (value instanceof Integer) {
                intent.putExtra(name, (int) value);
            } else if (value instanceof Long) {
                intent.putExtra(name, (long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(name, (boolean) value);
            } else {
                // Anything that is not an Integer, Long or Boolean is cast to String: null passes
                // the cast and is stored as a null String, and any other type throws
                // ClassCastException.
                intent.putExtra(name, (String) value);
            }
        }
        return intent;
    }

    /** Creates the service as Android does and hands it the intent. */
    static ZoraVpnService start(Intent intent) {
        // create() runs onCreate. onStartCommand is then called by hand with a startId equal to
        // the number of services started so far in this test, so the starts get ids 1, 2 and so
        // on.
        ServiceController<ZoraVpnService> controller = Robolectric.buildService(ZoraVpnService.class, intent).create();
        started.add(controller);
        controller.get().onStartCommand(intent, 0, started.size());
        return controller.get();
    }

    static ZoraVpnService startDay(int dotPort) {
        return start(intent(START, "EXTRA_DNS_SERVER", "127.0.0.1", "EXTRA_DOT_SERVER", "localhost",
                "EXTRA_DOT_PORT", dotPort));
    }

    static byte[] ip(String address) throws IOException {
        return InetAddress.getByName(address).getAddress();
    }

    static byte[] udp(String server, int port, byte[] payload) throws IOException {
        return ZoraVpnService.buildUdpPacket(ip("10.0.0.2"), 40000, ip(server), port, payload);
    }

    static int port(byte[] packet, int at) {
        // Reads a big-endian unsigned 16-bit field; & 255 drops sign extension, so bytes 0x9C 0x40
        // give 40000.
        return (packet[at] & 255) << 8 | packet[at + 1] & 255;
    }

    /** Queries name from the device side to server:53; returns the rcode and first answer of the reply. */
    static String ask(String server, String name) throws IOException {
        // The trailing dot makes the name absolute for Name.fromString.
        Message query = Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN));
        TunDevice.last.send(udp(server, 53, query.toWire()));
        // A null result means nothing came back within the wait.
        byte[] packet = TunDevice.last.receive(10000);
        assertNotNull("no answer for " + name, packet);
        // 0x45 is IPv4 with a 20-byte header, which fixes the offsets checked below: protocol at 9
        // (17 is UDP), source at 12 to 15, destination at 16 to 19, and the UDP ports at 20 and
        // 22.
        assertEquals(0x45, packet[0]);
        assertEquals(17, packet[9]);
        assertArrayEquals(ip(server), Arrays.copyOfRange(packet, 12, 16));
        assertArrayEquals(ip("10.0.0.2"), Arrays.copyOfRange(packet, 16, 20));
        assertEquals(53, port(packet, 20));
        assertEquals(40000, port(packet, 22));
        Message reply = TunDevice.dnsPayload(packet);
        // A matching ID and question tie the reply to this query and not to an earlier one.
        assertEquals(query.getHeader().getID(), reply.getHeader().getID());
        assertEquals(query.getQuestion(), reply.getQuestion());
        Record[] answers = reply.getSectionArray(Section.ANSWER);
        return Rcode.string(reply.getRcode()) + (answers.length == 0 ? "" : " " + answers[0].rdataToString());
    }

    /** Writes packet into the tunnel and asserts nothing comes back. */
    static void assertNoAnswer(byte[] packet) throws IOException {
        TunDevice.last.send(packet);
        // The wait is shorter than ask's because silence is the expected outcome, and every
        // no-answer check spends the whole wait.
        assertNull(TunDevice.last.receive(800));
    }

    /**
     * The same DNS payload is sent three ways that must all be dropped: marked as TCP, sent over
     * UDP to port 5353, and with a version-6 first byte.
     */
    static void assertNoAnswerToNonDns() throws IOException {
        byte[] query = Message.newQuery(Record.newRecord(Name.fromString("example.com."), Type.A, DClass.IN)).toWire();
        byte[] tcp = udp("127.0.0.1", 53, query);
        // Byte 9 is the IPv4 protocol field; 6 marks TCP even though the rest of the bytes still
        // form a UDP datagram.
        tcp[9] = 6;
        assertNoAnswer(tcp);
        assertNoAnswer(udp("127.0.0.1", 5353, query));
        // Version 6 with traffic class bits that would make a valid IPv4 header length.
        byte[] ipv6 = udp("127.0.0.1", 53, query);
        ipv6[0] = 0x65;
        assertNoAnswer(ipv6);
    }

    static int closedPort() throws IOException {
        // Port 0 lets the system choose a free port. The try closes the socket before the method
        // returns, which leaves a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent wraps an intent with this action, or
     * null when there is none.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @After
    public void tearDown() throws IOException {
        // Destroying each controller runs onDestroy, so the worker threads and callbacks stop
        // before the next test.
        for (ServiceController<ZoraVpnService> controller : started) {
            controller.destroy();
        }
        started.clear();
        // These statics outlive a single test, so they are reset here; otherwise the next test
        // would start with the previous tunnel or instance.
        ZoraVpnService.instance = null;
        ZoraVpnService.tunnelRunning = false;
        TunDevice.last = null;
        TunDevice.underlyingNetworks = null;
        if (resolver != null) {
            resolver.close();
        }
    }

    @Test
    public void startBuildsTheDayTunnelAndItsHelpers() {
        // Nothing listens on 8853 here; this test checks only the setup, not resolution.
        ZoraVpnService service = startDay(8853);
        assertEquals("127.0.0.1", service.dnsServer);
        assertEquals("localhost", service.dotServer);
        assertEquals(8853, service.dotPort);
        assertEquals(2002, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("zora_vpn_service", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("zora_vpn_service"));

        TunDevice tunnel = TunDevice.last;
        assertEquals("Halvo DNS Protection", tunnel.session);
        assertEquals(List.of("10.0.0.2/24", "fd00::2/128"), tunnel.addresses);
        assertEquals(List.of("127.0.0.1", "10.0.0.2", "fd00::2"), tunnel.dnsServers);
        assertTrue(tunnel.routes.containsAll(List.of("127.0.0.1/32", "10.0.0.2/32", "::/0", "8.8.8.8/32", "1.1.1.1/32")));
        assertFalse(tunnel.routes.contains("0.0.0.0/0"));
        assertEquals(List.of(app().getPackageName()), tunnel.disallowedApplications);
        assertFalse(tunnel.metered);

        assertTrue(ZoraVpnService.tunnelRunning);
        assertSame(service, ZoraVpnService.instance);
        assertFalse(service.cutoffActive);
        assertTrue(service.workerThread.isAlive());
        assertNotNull(service.packetExecutor);
        assertNotNull(service.heartbeatScheduler);
        // The network callback must be registered for as long as the tunnel runs;
        // stopTearsEverythingDown checks that it is removed again.
        assertTrue(shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().contains(service.networkCallback));
        assertNotNull(alarm("com.zora.vpn.CHECK_BEDTIME_SCHEDULE"));
    }

    @Test
    public void startWithoutServersUsesTheSavedOnesAndKeepsARunningTunnel() {
        startDay(8853);
        TunDevice first = TunDevice.last;
        // A new instance while the static flag is still up: the stale flag must not stop the build.
        ZoraVpnService service = start(intent(START, "EXTRA_DNS_SERVER", "", "EXTRA_DOT_PORT", 0));
        assertEquals("127.0.0.1", service.dnsServer);
        assertEquals("localhost", service.dotServer);
        assertEquals(8853, service.dotPort);
        // The second instance builds a new TunDevice even though tunnelRunning was still true from
        // the first one.
        assertNotSame(first, TunDevice.last);
        assertEquals("127.0.0.1", TunDevice.last.dnsServers.get(0));
        assertTrue(ZoraVpnService.tunnelRunning);

        TunDevice second = TunDevice.last;
        // A null intent while the tunnel runs must leave the tunnel alone: TunDevice.last stays
        // the same object.
        service.onStartCommand(null, 0, 9);
        assertSame(second, TunDevice.last);
    }

    @Test
    public void dnsQueriesGoOverDotAndComeBackToTheClient() throws Exception {
        resolver = new DotResolver(0);
        // The port the resolver actually listens on is read back and handed to the service.
        startDay(resolver.port);
        assertEquals("NOERROR 192.0.2.10", ask("127.0.0.1", "example.com"));
        assertEquals("NOERROR 0.0.0.0", ask("127.0.0.1", "adult.example"));
        assertEquals("NXDOMAIN", ask("127.0.0.1", "unknown.example"));
    }

    @Test
    public void unreachableResolverGivesServfail() throws Exception {
        // Nothing listens on this port, so the resolver lookup fails and the client must still get
        // a SERVFAIL reply rather than silence.
        startDay(closedPort());
        assertEquals("SERVFAIL", ask("127.0.0.1", "example.com"));
    }

    @Test
    public void packetsOtherThanIpv4UdpToPort53GetNoAnswer() throws Exception {
        resolver = new DotResolver(0);
        startDay(resolver.port);
        assertNoAnswerToNonDns();
        // After the dropped packets, a real query is still answered, so bad input must not stop
        // the packet loop.
        assertEquals("NOERROR 192.0.2.10", ask("127.0.0.1", "example.com"));
    }

    @Test
    public void stopTearsEverythingDown() throws Exception {
        ZoraVpnService service = startDay(8853);
        // The references are kept first because STOP sets these fields to null, and the assertions
        // below need the old objects.
        Thread worker = service.workerThread;
        ExecutorService executor = service.packetExecutor;
        ScheduledExecutorService heartbeat = service.heartbeatScheduler;
        UnderlyingNetworkCallback callback = service.networkCallback;

        // STOP answers START_NOT_STICKY, so Android would not recreate the service after it stops.
        assertEquals(ZoraVpnService.START_NOT_STICKY, service.onStartCommand(intent("com.zora.vpn.STOP"), 0, 2));
        assertFalse(ZoraVpnService.tunnelRunning);
        assertNull(service.vpnInterface);
        assertNull(service.workerThread);
        assertNull(service.packetExecutor);
        assertNull(service.heartbeatScheduler);
        assertNull(service.networkCallback);
        assertTrue(executor.isShutdown());
        assertTrue(heartbeat.isShutdown());
        assertFalse(shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().contains(callback));
        // The worker may need a moment to leave its loop, so the test waits up to 10000 ms for it
        // to end before asserting it is dead.
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void revokeIsRecordedAndAlerted() {
        ZoraVpnService service = startDay(8853);
        // Called directly, as the system does when the VPN permission is revoked.
        service.onRevoke();
        assertFalse(ZoraVpnService.tunnelRunning);
        assertNull(service.vpnInterface);
        // The revoke is recorded in two preference files: the service's own zora_vpn_state, and
        // the Flutter file under a "flutter." key.
        SharedPreferences state = app().getSharedPreferences("zora_vpn_state", Context.MODE_PRIVATE);
        assertTrue(state.getBoolean("is_revoked", false));
        assertFalse(state.getBoolean("is_running", true));
        assertTrue(state.getLong("revoked_timestamp", 0) > 0);
        assertTrue(app().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("flutter.vpn_revoked", false));
        Notification alert = notification(3002);
        assertEquals("zora_vpn_security_alert", alert.getChannelId());
        // The alert must carry FLAG_ONGOING_EVENT, so the user cannot swipe it away.
        assertTrue((alert.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void taskRemovalSchedulesARestart() {
        ZoraVpnService service = startDay(8853);
        service.onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm restart = alarm(START);
        assertNotNull(restart);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, restart.getType());
        // Robolectric's clock does not move unless a test advances it, so elapsedRealtime here
        // equals the value the service read; the restart is due exactly 1000 ms later.
        assertEquals(SystemClock.elapsedRealtime() + 1000, restart.getTriggerAtMs());
        assertTrue(shadowOf(restart.operation).isServiceIntent());
        Intent intent = shadowOf(restart.operation).getSavedIntent();
        // The restart intent carries the current servers and port, so the new instance can rebuild
        // the same tunnel.
        assertEquals("127.0.0.1", intent.getStringExtra("EXTRA_DNS_SERVER"));
        assertEquals("localhost", intent.getStringExtra("EXTRA_DOT_SERVER"));
        assertEquals(8853, intent.getIntExtra("EXTRA_DOT_PORT", 0));
    }

    @Test
    public void underlyingNetworkFollowsTheAvailableNetwork() {
        ZoraVpnService service = startDay(8853);
        Network wifi = org.robolectric.shadows.ShadowNetwork.newInstance(1);
        Network mobile = org.robolectric.shadows.ShadowNetwork.newInstance(2);
        // The first available network becomes the only underlying one. After mobile arrives and
        // wifi is lost, only mobile remains. Losing the last network sets the array to null.
        service.networkCallback.onAvailable(wifi);
        assertArrayEquals(new Network[]{wifi}, TunDevice.underlyingNetworks);
        service.networkCallback.onAvailable(mobile);
        service.networkCallback.onLost(wifi);
        assertArrayEquals(new Network[]{mobile}, TunDevice.underlyingNetworks);
        service.networkCallback.onLost(mobile);
        assertNull(TunDevice.underlyingNetworks);
    }

    @Test
    public void destroyClearsInstanceOnlyWhileItIsThisService() {
        // Neither controller gets an intent, only onCreate runs, and the newer onCreate overwrites
        // instance; destroying the older one must not clear it.
        ServiceController<ZoraVpnService> older = Robolectric.buildService(ZoraVpnService.class).create();
        ServiceController<ZoraVpnService> newer = Robolectric.buildService(ZoraVpnService.class).create();
        older.destroy();
        assertSame(newer.get(), ZoraVpnService.instance);
        newer.destroy();
        assertNull(ZoraVpnService.instance);
    }
}
