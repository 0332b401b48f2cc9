package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.example.aman_kids_app.MainActivity;
import com.example.aman_kids_app.ZoraVpnService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import resolver.DotResolver;
import tun.TunDevice;

/**
 * Example that plays the Flutter side for the README's start. Robolectric launches MainActivity and
 * plays the Android system: it runs ZoraVpnService for each start the app asks for, over the TUN
 * stand-in, with the resolver stand-in on localhost:8853. Each line of the calls file named by
 * -Dcalls is one of:
 *   METHOD key=value ...  a method call sent through the handler MainActivity registered
 *                         (values true/false, whole numbers or text); its answer is printed
 *   ntp ISO-TIME          the Flutter side's network-time calibration, stored as the UI stores it
 *   dns NAME              an A query written into the tunnel from the device side; the answer printed
 *   consent allow|deny    the user's choice on the open VPN consent screen
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterSide {
    private ServiceController<ZoraVpnService> service;
    private int startId;

    @Test
    public void play() throws Exception {
        Path calls = Path.of(System.getProperty("calls"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (DotResolver resolver = new DotResolver(8853)) {
            for (String line : Files.readAllLines(calls)) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                if (words[0].equals("ntp")) {
                    activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                            .putString("flutter.last_known_ntp_iso", words[1])
                            .putLong("flutter.last_elapsed_realtime_ms", SystemClock.elapsedRealtime())
                            .commit();
                    System.out.println("  calibrated");
                } else if (words[0].equals("consent")) {
                    ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
                    if (screen == null) {
                        System.out.println("  no consent screen open");
                        continue;
                    }
                    boolean allow = words[1].equals("allow");
                    if (allow) {
                        ShadowVpnService.setPrepareResult(null);
                    }
                    shadowOf(activity).receiveResult(screen.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    runStartedServices();
                } else if (words[0].equals("dns")) {
                    TunDevice tunnel = TunDevice.last;
                    if (service == null || tunnel == null) {
                        System.out.println("  no tunnel");
                        continue;
                    }
                    tunnel.sendQuery(words[1]);
                    byte[] reply = tunnel.receive(10000);
                    System.out.println("  " + (reply == null ? "no answer" : describe(TunDevice.dnsPayload(reply))));
                } else {
                    Map<String, Object> arguments = new LinkedHashMap<>();
                    for (int i = 1; i < words.length; i++) {
                        String[] pair = words[i].split("=", 2);
                        arguments.put(pair[0], parse(pair[1]));
                    }
                    activity.engine.channels.get(MainActivity.CHANNEL).send(new MethodCall(words[0], arguments), new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            System.out.println("  answer: " + result);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println("  answer: not implemented");
                        }
                    });
                    if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                        System.out.println("  VPN consent screen open (request 2001)");
                    }
                    runStartedServices();
                }
            }
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** Does for each service start the app asked for what Android does. */
    private void runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            Bundle extras = intent.getExtras();
            System.out.println("  service <- " + intent.getAction() + (extras == null ? "" : " " + extras));
            if (service == null) {
                service = Robolectric.buildService(ZoraVpnService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, ++startId);
            System.out.println("  service: tunnel " + (ZoraVpnService.tunnelRunning
                    ? (service.get().cutoffActive ? "up, bedtime cutoff" : "up, DNS filtering") : "down"));
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                System.out.println("  service: stopped");
            }
        }
    }

    private static Object parse(String value) {
        if (value.equals("true") || value.equals("false")) {
            return Boolean.parseBoolean(value);
        }
        if (value.matches("-?\\d+")) {
            long number = Long.parseLong(value);
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        return value;
    }

    private static String describe(Message reply) {
        StringBuilder text = new StringBuilder(Rcode.string(reply.getRcode()));
        for (Record answer : reply.getSection(Section.ANSWER)) {
            text.append(' ').append(answer.rdataToString());
        }
        return text.toString();
    }
}
