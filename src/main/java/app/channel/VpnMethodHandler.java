/*
 * Implements a two-argument Kotlin function whose behaviour is chosen by kind. Kind 0 finds the
 * earliest occurrence of any listed string in a character sequence from a start index and returns
 * its position and length. Kind 1 folds one coroutine context element into a running count,
 * checking it against a SafeCollector's collect context and rejecting job mismatches. Other kinds
 * dispatch Flutter MethodChannel calls for a MainActivity: they start, stop and query the VPN
 * service, store bedtime settings in secure preferences, and report bedtime status after
 * clock-tamper checks against trusted time.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import app.support.TypefaceCompatBase;

import com.example.aman_kids_app.MainActivity;
import com.example.aman_kids_app.ZoraVpnService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.editing.Api26Helpers;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntProgression;
import kotlin.text.StringsKt;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;

/**
 * kind picks the behaviour and fixes the type of target. 0 expects a List of Strings, 1 expects a
 * SafeCollector, and any other value expects a MainActivity.
 */
public final class VpnMethodHandler implements Function2 {
   public final int kind;
   public final Object target;

   /**
    * Takes target first and kind second; the two must agree with the class comment, since each
    * invoke branch casts target without checking.
    */
   public VpnMethodHandler(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      switch (this.kind) {
         case 0: {
            // first is the text and second the start index; the result is a Pair of match position
            // and matched length, or null when nothing matches.
            List strings = (List)this.target;
            CharSequence text = (CharSequence)first;
            int startIndex = (Integer)second;
            Pair match;
            search: {
               // A one-element list skips the per-index candidate loop and uses a single
               // case-sensitive indexOf from startIndex.
               if (strings.size() == 1) {
                  int size = strings.size();
                  if (size == 0) {
                     throw new NoSuchElementException("List is empty.");
                  }
                  if (size != 1) {
                     throw new IllegalArgumentException("List has more than one element.");
                  }
                  String single = (String)strings.get(0);
                  int found = StringsKt.indexOf(text, single, startIndex, false);
                  if (found >= 0) {
                     match = new Pair(found, single);
                  } else {
                     match = null;
                  }
               } else {
                  int index = startIndex < 0 ? 0 : startIndex;
                  // A negative start is clamped to 0 first. With step 1, last equals
                  // text.length(), so indices run up to and including the length, and a start past
                  // the length leaves index above last and yields null. For "xabc" from 0, indices
                  // 0 to 4 are tried.
                  int last = new IntProgression(index, text.length(), 1).getLast();
                  // A String uses regionMatches, while other CharSequence types go through
                  // StringsKt.regionMatchesImpl.
                  // At each index the candidates are tried in list order, so the first listed
                  // string wins rather than the longest. For ["ab","abc"] in "xabc", the result is
                  // position 1 with length 2.
                  if (text instanceof String) {
                     if (index <= last) {
                        while (true) {
                           Iterator iterator = strings.iterator();
                           Object candidate;
                           String str;
                           do {
                              if (!iterator.hasNext()) {
                                 candidate = null;
                                 break;
                              }
                              candidate = iterator.next();
                              str = (String)candidate;
                           } while (!str.regionMatches(0, (String)text, index, str.length()));
                           // candidate is null when the inner loop exhausted the list, meaning
                           // nothing matched at this index.
                           String hit = (String)candidate;
                           if (hit != null) {
                              match = new Pair(index, hit);
                              break search;
                           }
                           // Checking index == last before incrementing stops the scan at the
                           // length without overshooting.
                           if (index == last) {
                              break;
                           }
                           index++;
                        }
                        match = null;
                     } else {
                        match = null;
                     }
                  } else if (index <= last) {
                     while (true) {
                        Iterator iterator = strings.iterator();
                        Object candidate;
                        String str;
                        do {
                           if (!iterator.hasNext()) {
                              candidate = null;
                              break;
                           }
                           candidate = iterator.next();
                           str = (String)candidate;
                        } while (!StringsKt.regionMatchesImpl(str, 0, text, index, str.length(), false));
                        String hit = (String)candidate;
                        if (hit != null) {
                           match = new Pair(index, hit);
                           break search;
                        }
                        if (index == last) {
                           break;
                        }
                        index++;
                     }
                     match = null;
                  } else {
                     match = null;
                  }
               }
            }

            // Only the length of the matched string is returned, not the string itself.
            if (match != null) {
               Object position = match.getFirst();
               Integer matchLength = ((String)match.getSecond()).length();
               return new Pair(position, matchLength);
            }

            return null;
         }
         case 1: {
            // first is the running count and second one element of the emitting context; the
            // return value is the updated count.
            SafeCollector collector = (SafeCollector)this.target;
            int count = (Integer)first;
            CoroutineContext.Element element = (CoroutineContext.Element)second;
            CoroutineContext.Key key = element.getKey();
            // The collector's element under the same key comes from collectContext and is null
            // when that context lacks the key.
            CoroutineContext.Element collectElement = collector.collectContext.get(key);
            // The job element counts only when the emitter's job resolves to the collector's job.
            // Each ScopeCoroutine on the way up is skipped through its parent. A scope without a
            // parent ends the walk at null.
            if (key == Job.Key) {
               Job collectJob = (Job)collectElement;
               Job emitter = (Job)element;

               // Walk up from the emitting job past scope coroutines
               while (true) {
                  if (emitter == null) {
                     break;
                  }

                  if (emitter == collectJob || !(emitter instanceof ScopeCoroutine)) {
                     break;
                  }

                  Job parent = emitter.getParent();
                  if (parent != null) {
                     emitter = parent;
                     continue;
                  }
                  emitter = null;
               }

               // A job that is neither collectJob nor a ScopeCoroutine stops the walk at once and
               // fails this check, so its emission throws.
               if (emitter != collectJob) {
                  throw new IllegalStateException("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + emitter + ", expected child of " + collectJob + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'");
               } else {
                  // When collectJob is null the check passes only if the walk ended at null, and
                  // then the count is not incremented.
                  count = collectJob != null ? count + 1 : count;
               }
            } else if (element != collectElement) {
               // Elements are compared by reference, so only the collector's own instance matches.
               // A differing element sets the count to Integer.MIN_VALUE, and later increments
               // leave it negative.
               count = Integer.MIN_VALUE;
            } else {
               // A matching non-job element adds one.
               ++count;
            }

            return count;
         }
         default: {
            // first is the MethodCall and second its Result; each recognised method returns
            // Unit.INSTANCE, and most answer through result before returning.
            MainActivity activity = (MainActivity)this.target;
            MethodCall call = (MethodCall)first;
            MethodChannel.Result result = (MethodChannel.Result)second;
            String method = call.method;
            // Dispatch switches on the method name's hash and confirms with equals, so a hash
            // collision falls through to break and then to notImplemented.
            switch (method.hashCode()) {
               case -1859876505:
                  if (method.equals("updateBedtimeConfig")) {
                     // Missing arguments default to disabled, not permanent and an expiry of 0.
                     boolean enabled = false;
                     Boolean enabledArg = call.argument("enabled");
                     if (enabledArg != null) {
                        enabled = enabledArg;
                     }

                     Boolean permanentArg = call.argument("isPermanent");
                     boolean isPermanent = false;
                     if (permanentArg != null) {
                        isPermanent = permanentArg;
                     }

                     long expiryTimestampMs = 0L;
                     Number expiryArg = call.argument("expiryTimestampMs");
                     if (expiryArg != null) {
                        expiryTimestampMs = expiryArg.longValue();
                     }
                     // Writes the settings together with wall time, elapsed realtime and trusted
                     // time as fresh baselines, and clears the tamper lock, so the next
                     // getBedtimeStatus measures drift from this moment.
                     SharedPreferences prefs = TypefaceCompatBase.getSecurePreferences(activity);
                     long nowMs = System.currentTimeMillis();
                     long elapsedMs = SystemClock.elapsedRealtime();
                     long trustedNowMs = TypefaceCompatBase.currentTrustedTimeMillis(activity);
                     SharedPreferences.Editor editor = prefs.edit();
                     editor.putBoolean("is_bedtime_enabled", enabled);
                     editor.putBoolean("is_bedtime_permanent", isPermanent);
                     editor.putLong("bedtime_expiry_timestamp_ms", expiryTimestampMs);
                     editor.putLong("last_known_system_time", nowMs);
                     editor.putLong("last_elapsed_realtime", elapsedMs);
                     editor.putLong("trusted_time_base", trustedNowMs);
                     editor.putLong("trusted_elapsed_base", elapsedMs);
                     editor.putBoolean("clock_tamper_locked", false);
                     editor.apply();
                     Log.i("ZoraVpnService", "Bedtime config updated: enabled=" + enabled + ", isPermanent=" + isPermanent + ", expiry=" + expiryTimestampMs + ", trustedNow=" + trustedNowMs);
                     // The service receives the same three values as intent extras under the
                     // UPDATE_BEDTIME action.
                     Intent intent = new Intent(activity, ZoraVpnService.class);
                     intent.setAction("com.zora.vpn.UPDATE_BEDTIME");
                     intent.putExtra("EXTRA_BEDTIME_ENABLED", enabled);
                     intent.putExtra("EXTRA_BEDTIME_PERMANENT", isPermanent);
                     intent.putExtra("EXTRA_BEDTIME_EXPIRY_MS", expiryTimestampMs);

                     // From API 26 the intent goes through startForegroundService. If that throws,
                     // startService is tried instead. A failure there is only logged, and the call still answers
                     // TRUE.
                     try {
                        if (Build.VERSION.SDK_INT >= 26) {
                           Api26Helpers.startForegroundService(activity, intent);
                        } else {
                           activity.startService(intent);
                        }
                     } catch (Exception startError) {
                        try {
                           activity.startService(intent);
                        } catch (Exception fallbackError) {
                           Log.w("ZoraVpnService", "Could not send ACTION_UPDATE_BEDTIME intent: " + fallbackError.getMessage());
                        }
                     }

                     // A running service instance also refreshes its notification directly; with
                     // none running this is skipped.
                     ZoraVpnService service = ZoraVpnService.instance;
                     if (service != null) {
                        service.updateNotification();
                     }

                     result.success(Boolean.TRUE);
                     return Unit.INSTANCE;
                  }
                  break;
               case -1784115561:
               case 1316788530:
                  if (method.equals("startVpnDns") || method.equals("startVpn")) {
                     // The DNS host comes from dns_server, then a second argument key, then a
                     // fixed default host; the DoT domain defaults to that same host and the port
                     // to 853.
                     String host = call.argument("dns_server");
                     if (host == null) {
                        host = call.argument("adguard_server");
                        if (host == null) {
                           host = "dns.filter-host.example";
                        }
                     }

                     String domain = call.argument("dot_server");
                     if (domain == null) {
                        domain = "dns.filter-host.example";
                     }

                     Integer port = call.argument("dot_port");
                     int portVal = 853;
                     if (port != null) {
                        portVal = port;
                     }

                     // VpnService.prepare returns an Intent only when the user has not yet
                     // consented; in that case the result and DNS parameters are parked on the
                     // activity and the consent screen starts with request code 2001, leaving
                     // result unanswered here.
                     Intent intent = VpnService.prepare(activity);
                     if (intent != null) {
                        activity.pendingCallback = result;
                        activity.pendingDnsHost = host;
                        activity.pendingDnsDomain = domain;
                        activity.pendingDnsPort = portVal;
                        activity.startActivityForResult(intent, 2001);
                     } else {
                        // With consent already granted the service is started at once and the call
                        // answers TRUE.
                        TypefaceCompatBase.startVpnService(activity, host, domain, portVal);
                        result.success(Boolean.TRUE);
                     }
                     return Unit.INSTANCE;
                  }
                  break;
               case -1725428805:
                  if (method.equals("rebindNetworkInterface")) {
                     // Answers TRUE without touching any interface or service.
                     result.success(Boolean.TRUE);
                     return Unit.INSTANCE;
                  }
                  break;
               case -1289268627:
                  if (method.equals("prepareVpn")) {
                     // Same consent flow as startVpn, but only the callback is parked, with no DNS
                     // parameters.
                     Intent intent = VpnService.prepare(activity);
                     if (intent != null) {
                        activity.pendingCallback = result;
                        activity.startActivityForResult(intent, 2001);
                     } else {
                        result.success(Boolean.TRUE);
                     }
                     return Unit.INSTANCE;
                  }
                  break;
               case -1884343918:
               case -1267033545:
                  if (method.equals("stopVpn") || method.equals("stopVpnDns")) {
                     // The stop request goes through startService with the STOP action, and TRUE
                     // is sent without waiting for the service to stop.
                     Intent intent = new Intent(activity, ZoraVpnService.class);
                     intent.setAction("com.zora.vpn.STOP");
                     activity.startService(intent);
                     result.success(Boolean.TRUE);
                     return Unit.INSTANCE;
                  }
                  break;
               case 237660718:
               case 412905296:
               case 1070460688:
                  if (method.equals("checkActive") || method.equals("getVpnStatus") || method.equals("isVpnActive")) {
                     ZoraVpnService service = ZoraVpnService.instance;
                     // The service's own state is checked first: the static tunnelRunning flag, or
                     // a live instance holding a vpnInterface.
                     boolean active = ZoraVpnService.tunnelRunning || service != null && service.vpnInterface != null;
                     if (!active) {
                        // Fall back to asking the system whether the active network is a VPN
                        try {
                           ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                           Network activeNetwork = manager.getActiveNetwork();
                           // With no active network, active stays false.
                           if (activeNetwork != null) {
                              NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
                              // Any exception counts as inactive.
                              active = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                           }
                        } catch (Exception e) {
                           active = false;
                        }
                     }
                     result.success(active);
                     return Unit.INSTANCE;
                  }
                  break;
               case 686218487:
                  if (method.equals("checkPermission")) {
                     // True when prepare returns null, meaning VPN consent was already granted;
                     // this call does not open the consent screen.
                     result.success(VpnService.prepare(activity) == null);
                     return Unit.INSTANCE;
                  }
                  break;
               case 1832209578:
                  if (method.equals("getBedtimeStatus")) {
                     // Reads stored settings and baselines, then adjusts them in order before
                     // reporting: lock release, tamper detection, baseline update and expiry.
                     SharedPreferences prefs = TypefaceCompatBase.getSecurePreferences(activity);
                     long nowMs = System.currentTimeMillis();
                     long elapsedMs = SystemClock.elapsedRealtime();
                     long trustedNowMs = TypefaceCompatBase.currentTrustedTimeMillis(activity);
                     boolean enabled = prefs.getBoolean("is_bedtime_enabled", false);
                     boolean isPermanent = prefs.getBoolean("is_bedtime_permanent", false);
                     long expiryTimestampMs = prefs.getLong("bedtime_expiry_timestamp_ms", 0L);
                     long lastSystemTime = prefs.getLong("last_known_system_time", 0L);
                     long lastElapsed = prefs.getLong("last_elapsed_realtime", 0L);
                     boolean tamperLocked = prefs.getBoolean("clock_tamper_locked", false);
                     // The device clock counts as trusted within two minutes of the trusted time
                     boolean clockTrusted = Math.abs(nowMs - trustedNowMs) < 120000L;
                     // An earlier tamper lock is lifted as soon as the clock is trusted again, and
                     // detection below cannot re-lock in the same call because it also requires an
                     // untrusted clock.
                     if (clockTrusted && tamperLocked) {
                        Log.i("ZoraVpnService", "Clock restored to trusted real time. Auto-releasing tamper lock.");
                        prefs.edit().putBoolean("clock_tamper_locked", false).apply();
                        tamperLocked = false;
                     }
                     // Detection needs stored baselines, so stored zeros skip it.
                     if (lastSystemTime > 0L && lastElapsed > 0L) {
                        long systemDelta = nowMs - lastSystemTime;
                        long elapsedDelta = elapsedMs - lastElapsed;
                        // Drift compares wall-clock progress with elapsed realtime. Example:
                        // baselines 1,000,000 and 500,000 ms, now 1,200,000 and 510,000, gives
                        // system delta 200,000, elapsed delta 10,000 and drift 190,000, above the
                        // 60,000 limit.
                        long drift = Math.abs(systemDelta - elapsedDelta);
                        // A negative elapsed delta follows a reboot, since elapsed realtime
                        // restarts at boot, so drift is ignored then; a wall clock more than 15
                        // seconds behind the stored time still counts as tampering.
                        if (!clockTrusted && (nowMs < lastSystemTime - 15000L || drift > 60000L && elapsedDelta >= 0L)) {
                           Log.w("ZoraVpnService", "Clock tampering detected! System delta: " + systemDelta + ", Elapsed delta: " + elapsedDelta + ", Drift: " + drift + ". Enforcing Cutoff Lock.");
                           prefs.edit().putBoolean("clock_tamper_locked", true).apply();
                           tamperLocked = true;
                        }
                     }
                     // Baselines advance only when the wall clock moved forward or is trusted, so
                     // a backward jump keeps the older, larger baseline for comparison on later
                     // calls.
                     if (nowMs > lastSystemTime || clockTrusted) {
                        prefs.edit().putLong("last_known_system_time", nowMs).putLong("last_elapsed_realtime", elapsedMs).apply();
                     }
                     // Expiry is judged by trusted time, not the device clock, and only for
                     // enabled, non-permanent configs with a positive expiry and no tamper lock.
                     // For expiry 5,000 and trusted time 5,001, bedtime is switched off and
                     // stored.
                     if (enabled && !isPermanent && !tamperLocked && expiryTimestampMs > 0L && trustedNowMs > expiryTimestampMs) {
                        Log.i("ZoraVpnService", "Bedtime cutoff schedule has expired according to trusted server time. Auto-disabling native state.");
                        prefs.edit().putBoolean("is_bedtime_enabled", false).putBoolean("clock_tamper_locked", false).apply();
                        enabled = false;
                     }
                     boolean windowActive = TypefaceCompatBase.isBedtimeNow(activity);
                     // Cutoff needs bedtime enabled; a tamper lock forces it on even outside the
                     // scheduled window.
                     boolean cutoffActive = enabled && (windowActive || tamperLocked);
                     // The status map carries the adjusted values, so a just-expired config
                     // reports enabled as false.
                     Pair[] status = new Pair[6];
                     status[0] = new Pair("enabled", enabled);
                     status[1] = new Pair("isPermanent", isPermanent);
                     status[2] = new Pair("expiryTimestampMs", expiryTimestampMs);
                     status[3] = new Pair("isBedtimeWindowActive", windowActive);
                     status[4] = new Pair("isCutoffActive", cutoffActive);
                     status[5] = new Pair("isTamperLocked", tamperLocked);
                     result.success(MapsKt.mapOf(status));
                     return Unit.INSTANCE;
                  }
                  break;
               default:
                  break;
            }

            // Unrecognised method names, including hash collisions, end here.
            result.notImplemented();
            return Unit.INSTANCE;
         }
      }
   }
}
